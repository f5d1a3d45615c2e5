/*
 * Tells the user why the app is not authorized, choosing the message from a fail code passed
 * through newInstance. Code 1 shows the device serial number and, in the build whose app_name_key
 * is "itrip", adds a button that composes an activation-request email through sendGMail. Code 2
 * reports a connection failure and code 3 an outdated version. Each dismissal runs onDismiss,
 * which notifies the hosting activity through OnNotAuthorizedListener, bound in onAttach and
 * cleared in onDetach.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.List;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.utils.UserEmailFetcher;

public class NotAuthorizedDialogFragment extends DialogFragment {
    // Define interface to communicate Fragment and Activity
    public interface OnNotAuthorizedListener {
        void onNotAuthorizedShowed();
    }

    private static final String FAILCODE = "failCode";

    /**
     * Public, and null after onDetach, which onDismiss checks before calling it.
     */
    public OnNotAuthorizedListener mCallback;

    public void onAttach(Activity activity) {
        // Make sure that container activity implement the callback interface
        super.onAttach(activity);
        try {
            mCallback = (OnNotAuthorizedListener) activity;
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

    public static NotAuthorizedDialogFragment newInstance(int failCode) {
        NotAuthorizedDialogFragment f = new NotAuthorizedDialogFragment();

        // Supply failCode input as an argument.
        Bundle args = new Bundle();
        args.putInt(FAILCODE, failCode);
        f.setArguments(args);

        return f;
    }

    /**
     * Runs for the close button, the authorize button and any other way of closing, so the
     * activity is notified whichever way the dialog ends.
     */
    public void onDismiss(final DialogInterface dialog) {
        try {
            // Exceptions from dismiss() are printed and swallowed, so the listener call still
            // happens.
            dismiss();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onNotAuthorizedShowed();
        }
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_authorization_not));

        // The close button is added for every fail code; it only dismisses, and notifying the
        // activity is left to onDismiss.
        builder.setNegativeButton(
                getResources().getString(R.string.button_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // A code other than 1, 2 or 3 sets no message, so the dialog shows only its title and the
        // close button.
        switch ( getArguments().getInt(FAILCODE)) {
            case 1:  //No autorizado al Usuario
                // Only the build whose app_name_key string equals "itrip" gets the authorize
                // button; other builds show the generic message with the serial.
                if ( getResources().getString(R.string.app_name_key).equals("itrip") ) {
                    builder.setMessage("Serial N°: "+ Build.SERIAL+"\n"+
                            getActivity().getResources().getString(R.string.msg_authorization_not));
                    builder.setPositiveButton(
                        getResources().getString(R.string.button_authorize),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The request body carries the account email from
                                // UserEmailFetcher, the manufacturer and model, the serial and the
                                // Android release, so the recipients can identify the device.
                                sendGMail(new String[]{"admin1@mail.example","support@vendor.example","admin2@mail.example"},
                                        "Navigator 3 - Solicitud de activación de dispositivo",
                                        "Se solicita autorización para\nUsuario: "+UserEmailFetcher.getEmail(getActivity())+
                                                "\nDispositivo: "+ Build.MANUFACTURER+" "+Build.MODEL+
                                                "\nSerial: "+ Build.SERIAL+"\nAndroid: "+Build.VERSION.RELEASE);
                                dialog.dismiss();
                            }
                        });
                } else {
                    builder.setMessage("Serial N°: "+ Build.SERIAL+"\n"+
                            getActivity().getResources().getString(R.string.msg_authorization_not_generic));
                }
                break;
            case 2: //No autorizado por incapacidad de conectarse
                builder.setMessage(
                        getActivity().getResources().getString(R.string.msg_authorization_not_connect));
                break;
            case 3: //No actualizado
                builder.setMessage(
                        getActivity().getResources().getString(R.string.msg_authorization_outdated));
                break;
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Sends a plain-text ACTION_SEND intent with the recipients, subject and body, and steers it
     * to one matching activity when one is found.
     */
    public void sendGMail(String[] strEmailReciver, String strEmailSubject,  String strEmailMessage) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strEmailReciver);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strEmailSubject);
        emailIntent.setType("text/plain"); // set type
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strEmailMessage);
        ResolveInfo best = null;
        PackageManager pm = getActivity().getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0);
        // Prefer a Gmail client when one is installed
        for (ResolveInfo info : activities) {
            // best is overwritten on each match, so the last activity whose package ends in ".gm"
            // or whose class name contains "gmail" is the one chosen.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        }
        // With no match the intent stays implicit, and the system picks which app handles it.
        if (best != null) {
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }
        try {
            // A failure to start, such as no app handling ACTION_SEND, is printed and ignored; the
            // click handler then dismisses the dialog either way.
            startActivity(emailIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
