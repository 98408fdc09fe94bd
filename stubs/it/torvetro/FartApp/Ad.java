/*
 * Stand-in for the ad network, which is not rebuilt here: a plain "Ad" banner that the activity
 * adds to its layout, hidden until the first sound, with no network behind it.
 */
package it.torvetro.FartApp;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Ad {
    private final LinearLayout layout;
    private final TextView banner;

    public Ad(LinearLayout layout, Activity activity) {
        this.layout = layout;
        banner = new TextView(activity);
        banner.setText("Ad");
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.YELLOW);
        banner.setVisibility(View.GONE);
        layout.addView(banner);
    }

    public void tryDisplayAd() {
        banner.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        layout.removeView(banner);
    }
}
