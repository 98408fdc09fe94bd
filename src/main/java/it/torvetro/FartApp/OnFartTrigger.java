/*
 * Lets the receiver's owner supply what a trigger does.
 */
package it.torvetro.FartApp;

/** Called by {@link FartTrigger} for each broadcast it receives. */
public interface OnFartTrigger {
    void onTrigger();
}
