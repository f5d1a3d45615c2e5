/*
 * Asks for an AIS server IP address and port and hands them to the host activity to connect.
 * onCreate wraps a private SharedPreferences file in a mapsforge PreferencesFacade.
 * onCreateDialog, which runs later, reads that facade to prefill both fields, and the Connect
 * handler writes the values back to it. A Default button fills in fixed values; Connect saves and
 * reports only when both fields have text.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.utils.Validation;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class AisWiFiDialogFragment extends DialogFragment {

    private PreferencesFacade prefFacade;

    /**
     * These values are applied only by the Default button; with nothing saved, the fields start
     * empty.
     */
    private static final String DEFAULT_IP = "192.168.1.1";
    private static final String DEFAULT_PORT = "8888";

    // Keys for persistent preferences
    public static final String SERVER_ADDRESS = "ais_server_port";
    public static final String SERVER_PORT = "ais_server_address";
    /**
     * Name of the preference file that holds the two keys.
     */
    public static final String AIS_WIFI_SETTINGS = "ais_wifi_settings";

    /**
     * Set in onAttach and cleared in onDetach, so the Connect handler checks it for null.
     */
    private OnAisWifiConnectListener mCallback;

    // Container Activity must implement this interface
    public interface OnAisWifiConnectListener {
        public void onAisWifiConnect(String ipAddress, String port);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnAisWifiConnectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAisWifiConnectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public static AisWiFiDialogFragment newInstance() {
        return new AisWiFiDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_PRIVATE keeps the saved address and port readable only by this app.
        SharedPreferences sp = getActivity().getSharedPreferences(AIS_WIFI_SETTINGS, Context.MODE_PRIVATE);
        this.prefFacade = new AndroidPreferences(sp);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.fragment_dialog_ais_wifi, (ViewGroup) getActivity().findViewById(R.id.aisWifiDialogRoot));

        final EditText ipView = (EditText) dialogView.findViewById(R.id.serverIp);
        final EditText portView = (EditText) dialogView.findViewById(R.id.serverPort);
        Button defaultButton = (Button) dialogView.findViewById(R.id.defaultValuesButton);

        // Read saved preferences
        ipView.setText(prefFacade.getString(AisWiFiDialogFragment.SERVER_ADDRESS, ""));
        // Both fields start empty when nothing has been saved yet.
        portView.setText(prefFacade.getString(AisWiFiDialogFragment.SERVER_PORT, ""));

        // Handle default button click
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ipView.setText(AisWiFiDialogFragment.DEFAULT_IP);
                portView.setText(AisWiFiDialogFragment.DEFAULT_PORT);
            }
        });

        // Build the dialog and set up the button click handlers
        return new AlertDialog.Builder(getActivity())
            .setView(dialogView)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(getActivity().getResources().getString(R.string.title_ais_wifi_connection))
            .setPositiveButton(getResources().getString(R.string.button_connect), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Validation requires text fields
                    boolean valid = Validation.hasText(ipView);
                    // hasText on the port runs before the && test, so both fields are checked even
                    // when the IP is empty.
                    valid = Validation.hasText(portView) && valid;

                    // When the input is invalid, nothing is saved or reported, yet the dialog
                    // still closes, since buttons set through the builder dismiss it after this
                    // handler.
                    if (valid) {
                        // Save this new settings
                        try{
                            // A failure while saving is only printed; the callback below still
                            // receives the field values.
                            dialog.dismiss();
                            prefFacade.putString(AisWiFiDialogFragment.SERVER_ADDRESS, ipView.getText().toString());
                            prefFacade.putString(AisWiFiDialogFragment.SERVER_PORT, portView.getText().toString());
                            prefFacade.save();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Skipped if the fragment has been detached.
                        if (mCallback != null) {
                            mCallback.onAisWifiConnect(ipView.getText().toString(), portView.getText().toString());
                        }
                    }
                }
            })
            .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                // Cancel closes the dialog without saving.
                public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
            })
            .create();
    }
}
