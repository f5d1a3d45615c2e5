/*
 * Shows a bottom-anchored dialog that describes one map point and lets the user navigate to it or
 * cancel. The point's latitude, longitude, distance and bearing come in as fragment arguments.
 * onCreateView formats them into a summary line and two seven-decimal text fields. Pressing
 * navigate stores the argument coordinates in navPoint before dismissing, and onDismiss then hands
 * navPoint to the hosting activity through OnNavPointDialogListener, so a cancel or back press
 * delivers null. The listener is bound in onAttach and cleared in onDetach.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.utils.LatLonFormat;

import java.math.BigDecimal;

import org.mapsforge.core.model.LatLong;

public class NavPointDialogFragment extends DialogFragment  {

    /**
     * These argument keys are read back as plain strings in onCreateView, where bearing and
     * distance are shown exactly as given, with no formatting.
     */
    public static final String BEARING = "bearing";
    public static final String DISTANCE = "distance";

    private OnNavPointDialogListener mCallback;
    /**
     * Stays null unless the navigate button is pressed; its value at dismiss time is what the
     * listener receives.
     */
    private LatLong navPoint = null;

    public NavPointDialogFragment() {
        // Empty constructor required for DialogFragment
    }


    @Override
    public void onAttach(Activity activity) {
        // Make sure that container activity implement the callback interface
        super.onAttach(activity);
        try {
            mCallback = (OnNavPointDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNavPointDialogListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    public static NavPointDialogFragment newInstance() {
        return new NavPointDialogFragment();
    }

    private EditText latitudeView;
    private EditText longitudeView;
    private TextView positionView;

    private Button navigateButton;
    private Button cancelButton;

    @Override
    public void onDismiss(final DialogInterface dialog) {

        // Any exception thrown by dismiss() is printed and swallowed, so the listener below is
        // still called.
        try {
            dismiss();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // The callback is null once the fragment has detached, and in that case the result is
        // dropped.
        if (mCallback != null) {
            mCallback.onNavPointDialogDismiss(navPoint);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_navpoint, container);

        positionView = (TextView) view.findViewById(R.id.positionView);
        latitudeView = (EditText) view.findViewById(R.id.latitudeView);
        longitudeView = (EditText) view.findViewById(R.id.longitudeView);
        navigateButton = (Button) view.findViewById(R.id.navigateButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);

        // Unless both coordinate keys are present, the summary and the fields keep whatever the
        // inflated layout holds.
        if ( this.getArguments().containsKey("latitude") && this.getArguments().containsKey("longitude")) {
            // For each axis this joins the degrees-minutes text and its hemisphere letter, then
            // adds the distance and bearing strings, separated by " | ".
            positionView.setText(
                LatLonFormat.toGM(this.getArguments().getDouble("latitude"))+
                LatLonFormat.getLatitudeHemisphere(this.getArguments().getDouble("latitude"))+" "+
                LatLonFormat.toGM(this.getArguments().getDouble("longitude"))+
                LatLonFormat.getLongitudeHemisphere(this.getArguments().getDouble("longitude"))+" | "+ this.getArguments().getString("distance")+" | "+ this.getArguments().getString("bearing"));
            // Rounds to seven decimals, half up, before display. A latitude of 12.345678951
            // becomes 12.3456790, which prints as "12.345679" because Double.toString drops
            // trailing zeros.
            latitudeView.setText(Double.toString((new BigDecimal( this.getArguments().getDouble("latitude"))).setScale(7,BigDecimal.ROUND_HALF_UP).doubleValue()));
            longitudeView.setText(Double.toString((new BigDecimal( this.getArguments().getDouble("longitude"))).setScale(7,BigDecimal.ROUND_HALF_UP).doubleValue()));
        }

        // The dialog gets no title bar, the screen behind it is not dimmed, and the soft keyboard
        // starts hidden.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The point is built from the arguments, so text typed into the latitude and
                // longitude fields does not change what is returned.
                navPoint = new LatLong(getArguments().getDouble("latitude"),getArguments().getDouble("longitude"));
                dismiss();
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Anchors the dialog window to the bottom centre of the screen.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        return view;
    }

    // Define interface to communicate Fragment and Activity
    public interface OnNavPointDialogListener {
        void onNavPointDialogDismiss(LatLong position);
    }
}
