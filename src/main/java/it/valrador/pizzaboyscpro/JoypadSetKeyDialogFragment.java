package it.valrador.pizzaboyscpro;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The dialog of a JoypadSetKeyDialogPreference: the next key pressed is bound to the button.
 */
public class JoypadSetKeyDialogFragment extends PreferenceDialogFragmentCompat {

    public static JoypadSetKeyDialogFragment newInstance(String key) {
        JoypadSetKeyDialogFragment fragment = new JoypadSetKeyDialogFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            ((JoypadSetKeyDialogPreference) getPreference()).setKeyCode(keyCode);
            d.dismiss();
            return true;
        });
        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
