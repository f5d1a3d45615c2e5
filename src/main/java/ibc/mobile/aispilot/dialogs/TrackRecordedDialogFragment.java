/*
 * Runs after a recording ends. It fills an edit field with a default name, and each of its three
 * buttons first saves the field to the track row; Show and Share then pass the track id to the
 * host, while Close only saves. Any dismissal, including back or an outside tap, reaches
 * onDismiss, which tells the host the dialog is gone. Back and outside taps close the dialog
 * without saving the name.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.services.LocationService;

/**
 * Shown when a track recording stops: names the track (the vessel name, when known, by default)
 * and offers to show it on the map or share it.
 */
public class TrackRecordedDialogFragment extends DialogFragment {

    public interface OnTrackRecordedListener {
        void onTrackShare(Integer trackId);
        void onTrackShow(Integer trackId);
        /**
         * Called from onDismiss, which runs after a button's own handler because the alert
         * dismisses itself once the click listener returns.
         */
        void onTrackDialogDismissed();
    }

    private OnTrackRecordedListener mCallback;

    public static TrackRecordedDialogFragment newInstance(Integer trackId, String vesselName) {
        TrackRecordedDialogFragment frag = new TrackRecordedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", trackId);
        // vesselName may be null; onCreateDialog then falls back to "Track <id>".
        args.putString("vesselName", vesselName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnTrackRecordedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrackRecordedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Once onDetach has cleared the host, the dismissal is not reported.
        if (mCallback != null)
            mCallback.onTrackDialogDismissed();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Boxed to Integer to match the listener's parameters.
        final Integer trackId = getArguments().getInt("_id");
        String vesselName = getArguments().getString("vesselName");

        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_route_name, null);
        final EditText nameField = (EditText) linearLayout.findViewById(R.id.nameView);
        // The service names a new track "recording"; it gets the vessel name or "Track <id>".
        nameField.setText(vesselName != null && !vesselName.equals(LocationService.VESSELNAME_NOT_AVAILABLE)
                ? vesselName : "Track " + trackId);

        return new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .setTitle(R.string.track_recorded_title)
                .setPositiveButton(R.string.track_show, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The name is saved before the host is told, so the host sees the new name
                        // when it shows the track.
                        saveName(trackId, nameField.getText().toString());
                        mCallback.onTrackShow(trackId);
                    }
                })
                .setNeutralButton(R.string.track_share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveName(trackId, nameField.getText().toString());
                        mCallback.onTrackShare(trackId);
                    }
                })
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveName(trackId, nameField.getText().toString());
                    }
                })
                .create();
    }

    /**
     * Writes only the name column of TRACK_URI/<id>. It runs on the UI thread from inside the
     * click handlers.
     */
    private void saveName(Integer trackId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getActivity().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), values, null, null);
    }
}
