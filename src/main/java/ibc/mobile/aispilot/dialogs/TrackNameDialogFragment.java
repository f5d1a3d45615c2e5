/*
 * Loads the current name of one track row into an edit field and, on Save, writes the field back
 * to the same row URI; Cancel leaves the row untouched. The id travels in the arguments under
 * "_id", so a recreated dialog reopens the same row.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;

/**
 * Edits the name of one track row. Saving writes straight to the content provider.
 */
public class TrackNameDialogFragment extends DialogFragment {

    public static TrackNameDialogFragment newInstance(int _id) {
        TrackNameDialogFragment frag = new TrackNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        frag.setArguments(args);
        return frag;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id stored by newInstance, for example 7, addresses TRACK_URI/7 for both the read and
        // the write.
        final int trackId = getArguments().getInt("_id");

        View linearLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_route_name, null);
        final EditText nameField = (EditText) linearLayout.findViewById(R.id.nameView);

        Cursor track = getActivity().getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), new String[]{"name"}, null, null, null);
        // A null cursor leaves the field empty, and Save still writes whatever the user types.
        if (track != null) {
            track.moveToFirst();
            nameField.setText(track.getString(track.getColumnIndexOrThrow("name")));
            track.close();
        }

        return new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .setTitle(R.string.track_name_title)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContentValues values = new ContentValues();
                        values.put("name", nameField.getText().toString());
                        // Only the name column is written. The dialog closes by itself after
                        // either button and gives no callback to the host.
                        getActivity().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), values, null, null);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
