/*
 * Shows a message-only alert with a single Close button that just dismisses it. It takes no
 * arguments and has no callback to the host, so newInstance returns a plain instance.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ibc.mobile.aispilot.R;

/**
 * Tells the user that the track being recorded cannot be deleted.
 */
public class TrackRecordingDeleteDialogFragment extends DialogFragment {

	public static TrackRecordingDeleteDialogFragment newInstance() {
		return new TrackRecordingDeleteDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.track_recording_delete_msg)
				.setPositiveButton(R.string.button_close, null)
				.create();
	}
}
