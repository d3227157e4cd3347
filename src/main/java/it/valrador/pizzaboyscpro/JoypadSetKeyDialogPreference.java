package it.valrador.pizzaboyscpro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.preference.DialogPreference;

/**
 * Holds the key code bound to one pad button. Its default comes from android:defaultValue, and
 * JoypadSetKeyDialogFragment sets it from the next key pressed.
 */
public class JoypadSetKeyDialogPreference extends DialogPreference {
    /**
     * Set by onGetDefaultValue while the Preference constructor runs, so it takes no initializer
     * (one would run afterwards and overwrite it); unset, it is KEYCODE_UNKNOWN (0).
     */
    private int defaultKeyCode;

    public JoypadSetKeyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogMessage(R.string.press_a_key);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        defaultKeyCode = a.getInt(index, KeyEvent.KEYCODE_UNKNOWN);
        return defaultKeyCode;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setKeyCode(getPersistedInt(defaultValue == null ? KeyEvent.KEYCODE_UNKNOWN : (Integer) defaultValue));
    }

    public void setKeyCode(int keyCode) {
        persistInt(keyCode);
        setSummary(KeyEvent.keyCodeToString(keyCode));
    }

    public void resetToDefault() {
        setKeyCode(defaultKeyCode);
    }
}
