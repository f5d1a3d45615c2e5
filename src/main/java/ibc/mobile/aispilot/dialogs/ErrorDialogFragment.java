/*
 * Builds an alert with the "msg" argument as its text and a close button that only dismisses it.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ibc.mobile.aispilot.R;

/**
 * Shows an error message with a close button.
 */
public class ErrorDialogFragment extends DialogFragment {

	/**
	 * The message goes into the arguments bundle, so a recreated dialog reads it back there and
	 * still shows it.
	 */
	public static ErrorDialogFragment newInstance(String msg) {
		ErrorDialogFragment frag = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("msg", msg);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("msg"))
				.setPositiveButton(R.string.button_close, null)
				.create();
	}
}
