/*
 * A DialogFragment subclass that adds no members of its own.
 */
package ibc.mobile.aispilot.dialogs;

import android.support.v4.app.DialogFragment;

public class AboutDialogFragment extends DialogFragment {
}
