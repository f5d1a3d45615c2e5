/*
 * Edits whether the user's position is shared and under what name. newInstance stores both current
 * values as arguments, and onCreateDialog seeds a checkbox and a text field from them. The accept
 * button reports nothing itself. Instead onDismiss sends the checkbox state and the field text to
 * the hosting activity through onChangeSharedName, so every way of closing the dialog delivers the
 * current values. The listener is bound in onAttach and cleared in onDetach.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import ibc.mobile.aispilot.R;

public class SharePositionDialogFragment extends DialogFragment {
    // Define interface to communicate Fragment and Activity
    public interface OnSharePositionListener {
        void onSharePosition();
        void onChangeSharedName(Boolean sharePos, String sharedName);
    }

    private OnSharePositionListener mCallback;

    public void onAttach(Activity activity) {
        // Make sure that container activity implement the callback interface
        super.onAttach(activity);
        try {
            mCallback = (OnSharePositionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSharePositionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    public static SharePositionDialogFragment newInstance(boolean sharePos, String shareName) {
        SharePositionDialogFragment f = new SharePositionDialogFragment();

        // Supply sharePos input as an argument.
        Bundle args = new Bundle();
        args.putBoolean("sharePos", sharePos);
        args.putString("shareName", shareName);
        f.setArguments(args);

        return f;
    }

    /**
     * Both are set in onCreateDialog and read in onDismiss, so they must exist by the time the
     * dialog can be dismissed.
     */
    private EditText sharedNameView;
    private CheckBox sharePosCheck;

    public void onDismiss(final DialogInterface dialog) {

        try {
            // Exceptions from dismiss() are printed and swallowed, so the values below are still
            // delivered.
            dismiss();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        if (mCallback != null) {
            // Reads the live widget state, so edits reach the activity even when the dialog is
            // closed with the back button.
            mCallback.onChangeSharedName(sharePosCheck.isChecked(),sharedNameView.getText().toString());
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = inflater.inflate(R.layout.fragment_share_position_dialog, null);

        sharedNameView = (EditText) linearLayout.findViewById(R.id.sharedNameView);
        sharePosCheck = (CheckBox) linearLayout.findViewById(R.id.sharePosCheck);

        sharedNameView.setText(getArguments().getString("shareName"));
        // A missing "sharePos" argument reads as false, which leaves the box unchecked.
        sharePosCheck.setChecked(getArguments().getBoolean("sharePos"));

        // Create the AlertDialog object and return it
        return new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .setIcon(android.R.drawable.ic_menu_share)
                .setTitle(getActivity().getResources().getString(R.string.label_share_position))
                .setPositiveButton(
                        getResources().getString(R.string.button_accept),
                        new DialogInterface.OnClickListener() {
                            // The handler is empty; the button's only effect is the standard
                            // dismissal, which triggers onDismiss and the report to the activity.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                )
                .create();
    }
}
