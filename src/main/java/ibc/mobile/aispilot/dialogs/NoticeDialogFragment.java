/*
 * Builds a fixed alert that asks the user to import the GPX route file for their navigation area,
 * with one positive button. Pressing it calls onAcceptPressed on the hosting activity through
 * NoticeDialogListener, bound in onAttach and cleared in onDetach. The standard AlertDialog button
 * behaviour closes the dialog after the click.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;

import ibc.mobile.aispilot.R;

public class NoticeDialogFragment extends AppCompatDialogFragment {

    // Define interface to communicate Fragment and Activity
    public interface NoticeDialogListener {
        void onAcceptPressed();
    }

    public static NoticeDialogFragment newInstance() {
        return new NoticeDialogFragment();
    }

    private NoticeDialogListener mCallback;

    public void onAttach(Activity activity) {
        // Make sure that container activity implement the callback interface
        super.onAttach(activity);
        try {
            mCallback = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater.inflate(R.layout.fragment_dialog_notice, null);

        // The title and message are literal Spanish strings, while the button label and icon come
        // from resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Actualización de Rutas GPX");
        builder.setMessage("Debe importar el archivo GPX correspondiente a su zona de navegación");
        builder.setIcon(R.drawable.gpx_icon);
        builder.setPositiveButton(getString(R.string.action_gpx), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The guard skips the call if the fragment has already detached, for example when
                // the click arrives during teardown.
                if (mCallback != null) {
                    mCallback.onAcceptPressed();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
