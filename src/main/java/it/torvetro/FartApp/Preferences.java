/*
 * Shows the settings screen built from the preferences XML resource, so that each edit saves
 * straight to the default shared preferences.
 */
package it.torvetro.FartApp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings that YetAnotherFartAppActivity reads from the default shared preferences. */
public class Preferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
