/*
 * Binds each row of a route cursor into a list item that shows the route's name, point count and
 * total length, with show, snap and navigate buttons that report to the hosting activity. The
 * constructor binds to LocationService through the application context, and bindView uses that
 * binding to mark the route currently being navigated; unbind releases it. For each row, bindView
 * runs a second provider query that counts the route's points and sums their span lengths. It then
 * colors the row from the "invert" flag in the "dayNightSetting" preferences.
 */
package ibc.mobile.aispilot.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.FormatUtils;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class RouteListAdapter extends SimpleCursorAdapter {

	/**
	 * Used only by newView; created once from the constructor's context.
	 */
	private LayoutInflater layoutInflater;
	
	/**
	 * Set by mConnection once the binding completes; bindView reads it only while mBound is true.
	 */
	private LocationService mService;
	/**
	 * Starts false, so rows bound before onServiceConnected runs always get the plain nav icon.
	 */
	private boolean mBound = false;
	private Context context;
	/**
	 * The host activity that receives the three button callbacks; it is assigned once in the
	 * constructor.
	 */
	public OnRouteListListener routeListCallback;	
	
	private SharedPreferences preferences;
	/**
	 * Holds only the day/night flag, read again on every bindView so a theme change shows when
	 * rows rebind.
	 */
	private PreferencesFacade dayNightPrefs;
	
	public RouteListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// The cast throws ClassCastException when the context is not an ITripActivity, so this
		// adapter only works inside that activity.
		routeListCallback = (ITripActivity) context;
		// Binding is asynchronous, and mService stays null until mConnection.onServiceConnected
		// runs.
		this.context.getApplicationContext().bindService(new Intent(this.context, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
	}

	/**
	 * Show passes the toggled showing value; snap and nav pass the row's current value unchanged,
	 * even where the parameter is named splitting.
	 */
	public interface OnRouteListListener {
		public void onRouteListShowClick(Integer routeId, Integer showing);
		public void onRouteListSnapClick(Integer routeId, Integer showing);
		public void onRouteListNavClick(Integer routeId, Integer splitting);
	}
	
	/**
	 * Caches the row's child views so the findViewById lookups run once per inflated row, not once
	 * per bind.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView pointsView;
		TextView lengthView;
		TextView pointsLabel;
		TextView lengthLabel;
		ImageView showView;
		ImageView snapView;
		ImageView navView;
		
		ViewHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.nameView);
			pointsView = (TextView) v.findViewById(R.id.pointsView);
			lengthView = (TextView) v.findViewById(R.id.lengthView);
			pointsLabel = (TextView) v.findViewById(R.id.pointsLabel);
			lengthLabel = (TextView) v.findViewById(R.id.lengthLabel);			
			showView = (ImageView) v.findViewById(R.id.showView);
			snapView = (ImageView) v.findViewById(R.id.snapView);
			navView = (ImageView) v.findViewById(R.id.navView);
		}
	}
	
	/**
	 * Always inflates fragment_route_list_item, whatever layout id was passed to the constructor.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    final View rowView = layoutInflater.inflate(R.layout.fragment_route_list_item, parent, false);
	    //cache view fields into the holder
	    ViewHolder holder = new ViewHolder(rowView);
	    // bindView reads this tag back, so a view not created here would fail its cast there.
	    rowView.setTag(holder);
	    //return the whole list item view
	    return rowView;
	}
	
	
    /**
     * Shared by the constructor's bindService and by unbind; the same instance must be used for
     * both.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocationService, cast the IBinder and get LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its old reference, but bindView checks mBound first and so stops
            // reading it.
            mBound = false;
        }
    };

	// Releases the binding made in the constructor (on the application, since the retained list
	// outlives a rotation of its activity); the owning fragment calls this in onDestroy.
	public void unbind() {
		// The guard makes repeated calls harmless and skips unbinding when the connection never
		// completed.
		if (mBound) {
			context.getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		//setup night/day colors
    	boolean invert = dayNightPrefs.getBoolean("invert",false);
    	// Invert gives a dark background with light text; otherwise the colors are reversed, here
    	// and for every text field below.
    	view.setBackgroundColor( (invert) ? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light)  );
	    // here we already have a view inflated with the xml so we can
	    // cast the view as holder class we defined earlier
	    ViewHolder holder = (ViewHolder) view.getTag();
	    //get the int id
	    Integer idRoute = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	    //set the text fields
	    holder.nameView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    // The cursor must hold "_id", "name" and "showing" columns; getColumnIndexOrThrow throws
	    // on any that is missing.
	    holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
	    //load val for showing
	    int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
	    //request computed values
	    Cursor totalsCursor = context.getContentResolver().query(
	    		IbcProvider.ROUTEPOINT_URI, 
	    		new String[] {"COUNT(*) as puntos", "SUM(MAX(span_length, 0)) as total_length"},
	    		"route_id = ?", new String[] { idRoute.toString() }, null);
	    // The aggregate query returns a single row even for a route with no points.
	    // MAX(span_length, 0) clamps negative spans to zero, so spans of -1, 120.5 and 80 sum to
	    // 200.5.
	    if (totalsCursor != null) {
	    	//move to first value
	    	totalsCursor.moveToFirst();
	    	// Form and set points text field
	    	holder.pointsLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
		    holder.pointsView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	// The count is read as text and shown unformatted.
	    	holder.pointsView.setText(totalsCursor.getString(totalsCursor.getColumnIndexOrThrow("puntos")));
	    	// Obtain and format the total length
	    	Double length = totalsCursor.getDouble(totalsCursor.getColumnIndexOrThrow("total_length"));
	    	holder.lengthLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	holder.lengthView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	// The unit comes from the default preferences, falling back to the resource default;
	    	// FormatUtils converts the length into that unit.
	    	String ulength = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
	    	holder.lengthView.setText(FormatUtils.formatDistance(length, ulength));
	    	//finally close cursor
	    	totalsCursor.close();
	    } else {
	    	// Only the texts are cleared when the provider returns no cursor.
	    	holder.pointsView.setText("");
	        holder.lengthView.setText("");
	    }
	    
	    // Listeners are set again on every bind because rows are recycled; each closure captures
	    // this row's id and showing value. With showing 1 the callback gets 0, and with 0 it gets
	    // 1.
	    holder.showView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				routeListCallback.onRouteListShowClick(idRoute, showing ^ 1);
			}
		});

	    holder.snapView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the current showing value without changing it.
				routeListCallback.onRouteListSnapClick(idRoute, showing);
			}
		});
	    
	    holder.navView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the row's showing value, which the interface calls splitting.
				routeListCallback.onRouteListNavClick(idRoute, showing);
			}
		});
	    
	    //update view icon
	    if (showing == 1) {
	    	// Only a showing value of exactly 1 gets the active icon; every other value gets the
	    	// platform view icon.
	    	holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
	    } else {
	    	holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
	    }
	    
	    //update nav icon
	    if (mBound == true && mService.getRoutingType().equals(0) && idRoute.equals(mService.getRouteId())) {
	    	// Reached only when the service is bound, its routing type equals 0 and its route id
	    	// equals this row's. Because && short-circuits, mService is never read while unbound.
	    	holder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon_activated));
	    } else {
	    	// Set in every other case, which also resets a recycled row that was activated before.
	    	holder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon));
	    }
	    
	}
	

}
