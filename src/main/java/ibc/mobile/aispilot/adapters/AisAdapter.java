/*
 * Feeds a list view with one row per AIS vessel, inflating rows from a single layout and reusing
 * them through a view holder. The vessel list, the host trip activity's map of open ship windows
 * and two preference stores are shared state. The activity receives star and snap clicks with a
 * vessel's mmsi, the window map decides which star icon a row shows, and the preferences pick day
 * or night colours and the unit for distance and speed. The static first-column choice in
 * AisFragment decides which identifier each row shows.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.fragments.AisFragment;
import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Map;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class AisAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AisVesselModel> vessels;
    /**
     * Public so callers can replace the receiver. It starts as the host activity, and the click
     * listeners read it when a click happens, not when the row is bound.
     */
    public OnAisRowListener aisCallback;
    /**
     * Keyed by mmsi. An entry for a vessel makes its row show the active star icon. The reference
     * comes from the activity and is re-read on every swap.
     */
    private Map<Integer,PopupWindow> shipWindows;
    private SharedPreferences preferences;
    /**
     * A separate private preference file holding the day/night "invert" flag, read through the
     * mapsforge facade.
     */
    private PreferencesFacade dayNightPrefs;


    /**
     * Both callbacks receive the clicked row's mmsi, which is null when that vessel has none.
     */
    public interface OnAisRowListener {
        public void onAisRowStarClick(Integer mmsi);
        public void onAisRowSnapClick(Integer mmsi);
    }


    public AisAdapter(Context context, ArrayList<AisVesselModel> vessels) {
        super();
        this.context = context;
        this.vessels = vessels;
        // This cast throws ClassCastException unless the context is an ITripActivity, and the
        // assignment compiles only because ITripActivity is an OnAisRowListener.
        this.aisCallback = (ITripActivity) this.context;
        this.shipWindows = ((ITripActivity)this.context).getShipWindows();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        dayNightPrefs = new AndroidPreferences(this.context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
    }


    /**
     * This clears the old list before taking the new one. The caller's previous list is emptied
     * too, but the list already held is kept as it is when it is passed again. It does not call
     * notifyDataSetChanged.
     */
    public void swapVessels(ArrayList<AisVesselModel> vessels) {
        // The comparison is by reference, so a distinct list with the same contents still causes
        // the held list to be cleared.
        if (this.vessels != vessels) {
            this.vessels.clear();
        }
        this.vessels = vessels;
        // Re-read so that star icons are checked against the map the activity holds now.
        this.shipWindows = ((ITripActivity)this.context).getShipWindows();
    }


    @Override
    public int getCount() {
        return this.vessels.size();
    }

    @Override
    public Object getItem(int position) {
        return this.vessels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the id shown for a vessel changes after a swap or a reorder.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored as the tag. Recycled rows reuse the tag and skip the view lookups.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.fragment_ais_item_big, null);

            // Find resources from the view once
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The flag is read on every bind, so a change applies to rows drawn afterwards. True gives
        // a dark background with light text, and false gives the reverse.
        boolean invert = dayNightPrefs.getBoolean("invert", false);
        if(invert){
            v.setBackgroundColor(context.getResources().getColor(R.color.ui_dark));
        }else{
            v.setBackgroundColor(context.getResources().getColor(R.color.ui_light));
        }

        // Any exception while binding is printed and swallowed. The row is still returned, showing
        // the fields set before the failure plus the recycled view's older values.
        try {
            final AisVesselModel vessel = (AisVesselModel)getItem(position);

            // firstCol picks the identifier column: 1 shows the mmsi, 2 the call sign, 3 the name
            // or mmsi, and any other value the vessel name. Only one of the four views is visible,
            // but all four are filled below.
            if(AisFragment.firstCol.equals(1)){
                holder.mmsiView.setVisibility(View.VISIBLE);
                holder.callView.setVisibility(View.GONE);
                holder.mixedView.setVisibility(View.GONE);
                holder.vesselView.setVisibility(View.GONE);
            }else if(AisFragment.firstCol.equals(2)){
                holder.mmsiView.setVisibility(View.GONE);
                holder.callView.setVisibility(View.VISIBLE);
                holder.mixedView.setVisibility(View.GONE);
                holder.vesselView.setVisibility(View.GONE);
            }else if(AisFragment.firstCol.equals(3)){
                holder.mmsiView.setVisibility(View.GONE);
                holder.callView.setVisibility(View.GONE);
                holder.mixedView.setVisibility(View.VISIBLE);
                holder.vesselView.setVisibility(View.GONE);
            }else{
                holder.mmsiView.setVisibility(View.GONE);
                holder.callView.setVisibility(View.GONE);
                holder.mixedView.setVisibility(View.GONE);
                holder.vesselView.setVisibility(View.VISIBLE);
            }

            holder.mmsiView.setText(vessel.mmsi != null ? vessel.mmsi.toString() : "");
            holder.mixedView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            // A non-blank name is shown trimmed; otherwise the mmsi is shown. For example, a name
            // of "  " with mmsi 224000000 shows "224000000", and with no mmsi the view is left
            // empty.
            holder.mixedView.setText(vessel.vessel_name!=null && !vessel.vessel_name.trim().isEmpty() ? vessel.vessel_name.trim() : (vessel.mmsi != null ? vessel.mmsi.toString() : ""));
            holder.vesselView.setText(vessel.vessel_name != null ? vessel.vessel_name : "");
            holder.callView.setText(vessel.call_sign != null ? vessel.call_sign : "");
            // The unit falls back to the resource default when the user has not set one. It is
            // passed to both the distance and the speed formatters.
            String measureUnit  = preferences.getString("measureUnit",
                    context.getString(R.string.pref_measure_unit_default));

            holder.distLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.distView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            // distanceTo, bearingTo, course and speed are unboxed without null checks. A null one
            // throws into the catch below, and the fields after it keep their recycled values.
            holder.distView.setText(FormatUtils.formatDistance(vessel.distanceTo.doubleValue(), measureUnit));
            holder.couLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.couView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.couView.setText(FormatUtils.formatBearing(vessel.bearingTo.doubleValue()));
            holder.rumboLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.rumboView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.rumboView.setText(FormatUtils.formatBearing(vessel.course.doubleValue()));
            holder.velLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.velView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
            holder.velView.setText(FormatUtils.formatSpeed(vessel.speed.doubleValue(), measureUnit));
            holder.draughtView.setText(vessel.draught != null ? vessel.draught.toString() : "");

            // Listeners are replaced on every bind and capture this row's vessel, so a recycled
            // view reports its current vessel rather than the one it showed before.
            holder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aisCallback.onAisRowStarClick(vessel.mmsi);

                }
            });

            holder.snapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aisCallback.onAisRowSnapClick(vessel.mmsi);
                }
            });

            // Locks the map shared with the activity while reading it. When mmsi is null, the star
            // keeps whatever icon was last set on the recycled view.
            synchronized(shipWindows){
                if(shipWindows != null && vessel.mmsi != null){
                    if (shipWindows.get(vessel.mmsi) != null) {
                        holder.starView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
                    } else {
                        holder.starView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
                    }
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return v;
    }


    /**
     * Holds a row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private class ViewHolder {
        TextView vesselView;
        TextView callView;
        TextView mmsiView;
        TextView mixedView;
        TextView distLabel;
        TextView distView;
        TextView couLabel;
        TextView couView;
        TextView rumboLabel;
        TextView rumboView;
        TextView velLabel;
        TextView velView;
        TextView cpaView;
        TextView tcpaView;
        TextView draughtView;
        ImageView starView;
        ImageView snapView;

        // find view
        public ViewHolder(View v) {
            vesselView = (TextView) v.findViewById(R.id.vesselView);
            callView = (TextView) v.findViewById(R.id.callView);
            mmsiView = (TextView) v.findViewById(R.id.mmsiView);
            mixedView = (TextView) v.findViewById(R.id.mixedView);
            distLabel = (TextView) v.findViewById(R.id.distLabel);
            distView = (TextView) v.findViewById(R.id.distView);
            couLabel = (TextView) v.findViewById(R.id.couLabel);
            couView = (TextView) v.findViewById(R.id.couView);
            rumboLabel = (TextView) v.findViewById(R.id.rumboLabel);
            rumboView = (TextView) v.findViewById(R.id.rumboView);
            velLabel = (TextView) v.findViewById(R.id.velLabel);
            velView = (TextView) v.findViewById(R.id.velView);
            cpaView = (TextView) v.findViewById(R.id.cpaView);
            tcpaView = (TextView) v.findViewById(R.id.tcpaView);
            draughtView = (TextView) v.findViewById(R.id.draughtView);
            starView = (ImageView) v.findViewById(R.id.starView);
            snapView = (ImageView) v.findViewById(R.id.snapView);
        }
    }

}
