/*
 * Makes a text preference save and load its value as an int by converting at the two persistence
 * hooks that the base class calls.
 */
package it.torvetro.FartApp;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A number field whose value is stored as an int, since the activity reads it with getInt. A
 * text that is no number, such as an empty field, leaves the stored value as it was.
 */
public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The requested default is ignored, so when nothing is stored the field shows 0.
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // Returning false tells the base class that nothing was saved.
            return false;
        }
    }
}
