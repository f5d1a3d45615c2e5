/*
 * Warns that the app is outdated by appending a caller-supplied break date string to a resource
 * message. newInstance stores that string under "breakDate", and onCreateDialog builds an alert
 * with a single close button. Any dismissal runs onDismiss, which notifies the hosting activity
 * through OnOutdatedWarningListener, bound in onAttach and cleared in onDetach.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ibc.mobile.aispilot.R;

public class OutdatedWarningDialogFragment extends DialogFragment {
    // Define interface to communicate Fragment and Activity
    public interface OnOutdatedWarningListener {
        void onWarningShowed();
    }

    private static final String BREAKDATE = "breakDate";

    /**
     * Null after detach; onDismiss checks for that before calling onWarningShowed.
     */
    public OnOutdatedWarningListener mCallback;

    public void onAttach(Activity activity) {
        // Make sure that container activity implement the callback interface
        super.onAttach(activity);
        try {
            mCallback = (OnOutdatedWarningListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUsuarioSavedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    public static OutdatedWarningDialogFragment newInstance(String breakDate) {
        OutdatedWarningDialogFragment f = new OutdatedWarningDialogFragment();

        // Supply breakDate input as an argument.
        Bundle args = new Bundle();
        args.putString(BREAKDATE, breakDate);
        f.setArguments(args);

        return f;
    }

    public void onDismiss(final DialogInterface dialog) {
        // Exceptions from dismiss() are printed and swallowed, so the listener still runs.
        try {
            dismiss();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onWarningShowed();
        }
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_outdated_warning));

        // The only button just dismisses; telling the activity is left to onDismiss.
        builder.setPositiveButton(
                getResources().getString(R.string.button_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The message is the resource text, then one space, then the breakDate argument exactly as
        // it was passed to newInstance.
        builder.setMessage(getActivity().getResources().getString(R.string.msg_warning_outdated)+" "+
                getArguments().getString(BREAKDATE));

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
