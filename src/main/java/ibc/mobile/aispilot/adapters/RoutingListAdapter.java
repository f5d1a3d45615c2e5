/*
 * Renders a list of RoutingPoint objects as rows with name, distance, bearing, time en route and
 * arrival time, plus snap, favourite and highlight controls. getView reuses recycled rows through
 * a ViewHolder, recolors each row from the day/night "invert" preference, and formats distance in
 * the unit stored under "measureUnit". The controls never change the RoutingPoint themselves.
 * Instead they pass the point's own index and the negation of its current flag to the hosting
 * activity.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class RoutingListAdapter extends ArrayAdapter<RoutingPoint> {

	private Context context;
	/**
	 * The layout inflated for new rows in getView.
	 */
	private int layoutId;
    private SharedPreferences preferences;
    /**
     * The host activity, cast from the constructor's context; a context that is not an
     * ITripActivity throws ClassCastException.
     */
    public OnRoutingListListener routingListCallback;
    /**
     * Read for "invert" on every getView, so rows follow the current day/night setting when
     * redrawn.
     */
    private PreferencesFacade dayNightPrefs;
	
	public RoutingListAdapter(Context context, int layoutId, List<RoutingPoint> points) {
		super(context, layoutId, points);
        this.context = context;
        this.layoutId = layoutId;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        routingListCallback = (ITripActivity) context;
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
	}

	/**
	 * Each method receives RoutingPoint.index rather than the adapter position.
	 */
	public interface OnRoutingListListener {		
		void onRoutingListSnapClick(int index);
		void onRoutingListFavCheck(int index, boolean isChecked);
		void onRoutingListHighlightClick(int index, boolean isChecked);
	}
	
	/**
	 * Caches the row's child views so the lookups run only when a row is first inflated.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView distView;
		TextView brgView;
		TextView eteView;
		TextView etaView;
		TextView distLabel;
		TextView brgLabel;
		TextView etaLabel;
		TextView eteLabel;
		ImageView snapView;
		CheckBox favCheckBox;
		ImageView highlightView;
		
		ViewHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.nameView);
			distView = (TextView) v.findViewById(R.id.distView);
			brgView = (TextView) v.findViewById(R.id.brgView);
			eteView = (TextView) v.findViewById(R.id.eteView);
			etaView = (TextView) v.findViewById(R.id.etaView);
			distLabel = (TextView) v.findViewById(R.id.distLabel);
			brgLabel = (TextView) v.findViewById(R.id.brgLabel);
			etaLabel = (TextView) v.findViewById(R.id.etaLabel);
			eteLabel = (TextView) v.findViewById(R.id.eteLabel);
			snapView = (ImageView) v.findViewById(R.id.snapView);
			favCheckBox = (CheckBox) v.findViewById(R.id.favCheckBox);
			highlightView = (ImageView) v.findViewById(R.id.highlightView);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that already carries its ViewHolder tag from an
        // earlier call.
        View rowView = convertView;
        ViewHolder holder;
        //re-use views if possible
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the view is not attached here; the list attaches the
            // returned row.
            rowView = inflater.inflate(layoutId, null);
            //save views
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
        	// Every field set below is overwritten on each call, so nothing left over from the
        	// recycled row's previous point remains visible.
        	holder = (ViewHolder) rowView.getTag();
        }
        //setup night/day colors
    	boolean invert = dayNightPrefs.getBoolean("invert",false);
    	rowView.setBackgroundColor( (invert) ? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light)  );
		//setup items
        final RoutingPoint rPoint = getItem(position);
        //setup target list items
        holder.favCheckBox.setChecked(rPoint.isFavourite());
        //Set highlight icon for routePoint
        if (rPoint.isHighlighted() == true) {
        	// Highlight is shown only through the star drawable, on or off.
        	holder.highlightView.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_big_on));
        } else {
        	holder.highlightView.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_big_off));
        }
        holder.nameView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        // Invert picks light text on a dark background; otherwise the colors are reversed, here
        // and for every text field below.
        holder.nameView.setText(rPoint.name);
        //Format farDistance
        String ulength = preferences.getString("measureUnit", getContext().getString(R.string.pref_measure_unit_default));
        holder.distLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
    	holder.distView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        holder.distView.setText(FormatUtils.formatDistance(rPoint.farDistance, ulength));
        //Format prevcourse
        holder.brgLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
    	holder.brgView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        // The bearing shown is the point's prevcourse, formatted by FormatUtils.
        holder.brgView.setText(FormatUtils.formatBearing(rPoint.prevcourse));
        //Format ete
        Long hours = (long) rPoint.ete;
        // ete is read as decimal hours and each part is truncated, not rounded. For example, 1.75
        // gives 1 hour, 45.0 minutes and 0 seconds, shown as "01:45:00". %02d only sets a minimum
        // width, so 100 hours or more print more digits.
        double minutes = (rPoint.ete - hours) * 60;        
        Long minutesL = (long) minutes;
        double seconds = (minutes - minutesL) * 60;
        Long secondsL = (long) seconds;
        holder.eteLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        holder.eteView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        holder.eteView.setText(String.format("%02d",hours.intValue()) + ":" + String.format("%02d",minutesL.intValue()) + ":" + String.format("%02d",secondsL.intValue()));
        //Format eta
        holder.etaLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        holder.etaView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
        // DateFormat.format accepts a Date or a millisecond Number. It prints 24-hour time in the
        // default time zone with "h" appended, such as "14:05h".
        SimpleDateFormat etaFormatter = new SimpleDateFormat("HH:mm");
        String eta = etaFormatter.format(rPoint.eta) + "h";  
        holder.etaView.setText(eta);
        //Define snap behavior
        holder.snapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Each bind replaces the listener, so the closure always holds the point now shown
            	// in this row.
            	routingListCallback.onRoutingListSnapClick(rPoint.index);
            }
        });
        //Define fav behavior
        holder.favCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// By the time this runs the CheckBox has already toggled itself, but the value
            	// sent is the negation of the model's flag, not the box's new state.
            	routingListCallback.onRoutingListFavCheck(rPoint.index, !rPoint.isFavourite());
            }
        });
      //Define highlight behavior
        holder.highlightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Sends the opposite of the current highlight flag; the star changes only when the
            	// row is bound again.
            	routingListCallback.onRoutingListHighlightClick(rPoint.index, !rPoint.isHighlighted());
            }
        });
        // The same view that came in is returned whenever one was recycled.
        return rowView;
    }
	
	
	
}
