package ibc.mobile.aispilot.utils;

import android.widget.EditText;

/**
 * Form field checks.
 */
public class Validation {

    /** False, with an error shown on the field, when it holds no text other than blanks. */
    public static boolean hasText(EditText editText) {
        editText.setError(null);
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError("Requerido");
            return false;
        }
        return true;
    }
}
