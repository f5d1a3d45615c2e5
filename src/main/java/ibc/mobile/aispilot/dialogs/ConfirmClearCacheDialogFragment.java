/*
 * Builds an alert with confirm and cancel buttons. Confirm calls the host's onConfirmClearCache
 * and closes. Cancel only closes. The host reference is taken on attach and dropped on detach.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ibc.mobile.aispilot.R;

/**
 * Asks the user to confirm clearing the tile cache; a confirmation goes to the host through
 * ConfirmClearCacheListener.
 */
public class ConfirmClearCacheDialogFragment extends DialogFragment {

	/**
	 * The framework recreates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public ConfirmClearCacheDialogFragment(){}

	public interface ConfirmClearCacheListener{
		public void onConfirmClearCache();
	}

	public ConfirmClearCacheListener mCallback;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			// A host without the interface fails here with a message naming the activity.
			mCallback = (ConfirmClearCacheListener) activity;
		} catch (ClassCastException exception){
			throw new ClassCastException(activity.toString() +
            " must implement ConfirmClearCacheListener");
		}
	}

	@Override
	public void onDetach(){
		super.onDetach();
		// Cleared so the dialog holds no reference to a destroyed activity.
		mCallback = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.msg_confirm_clear_cache)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skips the callback if the dialog is detached by the time the button is
						// pressed.
						if (mCallback != null)
							mCallback.onConfirmClearCache();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.create();
	}
}
