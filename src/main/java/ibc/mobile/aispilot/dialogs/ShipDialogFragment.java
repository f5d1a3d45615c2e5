/*
 * Inflates the vessel layout, hides the snap-to-target button and the meeting section, and binds
 * to LocationService. When the binding connects, it looks up the vessel by the "mmsi" argument in
 * the service's AIS map and fills the views once; the values are not refreshed afterwards.
 * onDestroyView unbinds and clears the view field, so a connection arriving after that fills
 * nothing.
 */
package ibc.mobile.aispilot.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.FormatUtils;

/**
 * Shows the data of the vessel given by the "mmsi" argument, read from the AIS map of the bound
 * LocationService.
 */
public class ShipDialogFragment extends DialogFragment {

    /**
     * Non-null only between onCreateView and onDestroyView; the connection callback checks it
     * before filling.
     */
    private View view;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // An MMSI missing from the map leaves the layout's own texts in place.
            AisVesselModel model = ((LocationService.LocalBinder) service).getService().getAisMap().get(getArguments().getInt("mmsi"));
            if (model != null && view != null)
                showVessel(model);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    public static ShipDialogFragment newInstance() {
        return new ShipDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dialog_ais_ship, container);
        final View moreLayout = view.findViewById(R.id.moreLayout);
        view.findViewById(R.id.snapToTargetButton).setVisibility(View.GONE);
        view.findViewById(R.id.meetingLayout).setVisibility(View.GONE);

        view.findViewById(R.id.infoCloseButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The More button toggles the extra section between visible and gone.
                moreLayout.setVisibility(moreLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // BIND_AUTO_CREATE creates the service if needed. The binding is released in
        // onDestroyView, matching this call.
        getActivity().bindService(new Intent(getActivity(), LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unbindService(mConnection);
        // Cleared so a connection that completes after the view is gone does not write to it.
        view = null;
        super.onDestroyView();
    }

    /**
     * Uses the measureUnit preference, or the resource default, for distance and speed. The title
     * is the trimmed vessel name, or the MMSI when the name is null or blank. Missing fields show
     * "N/D". Length is to_bow + to_stern and beam is to_port + to_starboard, so 80 and 20 give
     * "100". A heading equal to HEADING_NO_DISPONIBLE also shows "N/D".
     */
    private void showVessel(AisVesselModel model) {
        String measureUnit = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("measureUnit", getString(R.string.pref_measure_unit_default));
        String vesselName = model.vessel_name != null && !model.vessel_name.trim().equals("") ? model.vessel_name.trim() : model.mmsi.toString();
        ((TextView) view.findViewById(R.id.mixedView)).setText(vesselName);
        ((TextView) view.findViewById(R.id.distView)).setText(FormatUtils.formatDistance(model.distanceTo, measureUnit));
        ((TextView) view.findViewById(R.id.couView)).setText(FormatUtils.formatBearing(model.bearingTo));
        ((TextView) view.findViewById(R.id.rumboView)).setText(FormatUtils.formatBearing(model.course));
        ((TextView) view.findViewById(R.id.velView)).setText(FormatUtils.formatSpeed(model.speed, measureUnit));
        ((TextView) view.findViewById(R.id.callView)).setText(model.call_sign != null ? model.call_sign : "N/D");
        ((TextView) view.findViewById(R.id.shipLengthView)).setText(model.to_bow != null && model.to_stern != null ? Integer.toString(model.to_bow + model.to_stern) : "N/D");
        ((TextView) view.findViewById(R.id.shipSleeveView)).setText(model.to_port != null && model.to_starboard != null ? Integer.toString(model.to_port + model.to_starboard) : "N/D");
        ((TextView) view.findViewById(R.id.draughtView)).setText(model.draught != null ? model.draught.toString() : "N/D");
        ((TextView) view.findViewById(R.id.hdgView)).setText(model.heading != null && model.heading != LocationService.HEADING_NO_DISPONIBLE ? model.heading + "°" : "N/D");
    }
}
