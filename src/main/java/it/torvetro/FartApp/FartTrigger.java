/*
 * Relays each broadcast it is registered for to one replaceable OnFartTrigger callback.
 */
package it.torvetro.FartApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each broadcast it receives, such as the camera button's, on to its callback. */
public class FartTrigger extends BroadcastReceiver {
    private OnFartTrigger onFartTrigger;

    /** null clears the callback, so broadcasts are then ignored. */
    public void setOnFartTrigger(OnFartTrigger onFartTrigger) {
        this.onFartTrigger = onFartTrigger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context and intent are never read, so every action the receiver is registered for
        // fires the same callback.
        if (onFartTrigger != null) {
            onFartTrigger.onTrigger();
        }
    }
}
