/*
 * Turns each waypoint row of a cursor into a list item showing its name, stamp, notes and
 * formatted position. Every bind reads a stored day/night flag and swaps the light and dark
 * colours. Taps on the show, snap and nav icons go to the hosting activity with the row's id and
 * showing flag. The constructor binds to LocationService, so bindView can mark the waypoint the
 * service is navigating to. The owner must call unbind once it is done with the adapter.
 */
package ibc.mobile.aispilot.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.LatLonFormat;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class WayPointListAdapter extends SimpleCursorAdapter {

    /**
     * Holds the constructing context cast to ITripActivity; all three click handlers call into it.
     */
    public OnWayPointListListener waypointListCallback;
    private Context context;
    private LayoutInflater layoutInflater;
	private PreferencesFacade dayNightPrefs;
	private LocationService mService;
	/**
	 * Set only by the connection callbacks and unbind; while false, bindView never touches
	 * mService.
	 */
	private boolean mBound = false;

    // Constructor
    public WayPointListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Throws ClassCastException unless the context passed in is an ITripActivity.
        waypointListCallback = (ITripActivity) context;
        // The invert flag is read from this store on every bindView call, so a changed setting
        // shows as rows are rebound.
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));

        // bind to LocationService
        this.context.getApplicationContext().bindService(new Intent(this.context, LocationService.class), mConnection, Context.BIND_AUTO_CREATE); 
    }

    // Allows access to the new view, created in its superclass
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent supplies layout params, but attachToRoot is false because the list adds the
        // row itself.
        View rowView = layoutInflater.inflate(R.layout.fragment_waypoint_list_item, parent, false);
        ViewHolder holder = new ViewHolder(rowView);
        // bindView reads this tag back and casts it, so every recycled row must have been made
        // here.
        rowView.setTag(holder);
        return rowView;
    }

    // The cursor has already been set to the correct position, bindVIew() just needs to access the data
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // True selects the dark background with light text; false the reverse. Each view below
        // applies the same choice.
        boolean invert = dayNightPrefs.getBoolean("invert", false);
        if (invert) {
            view.setBackgroundColor(context.getResources().getColor(R.color.ui_dark));
        } else {
        view.setBackgroundColor(context.getResources().getColor(R.color.ui_light));
        }
        ViewHolder holder = (ViewHolder)view.getTag();

        // specific to this class, not parent class; every waypoint has a unique ID
        final Integer idWayPoint = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
 
        if (invert) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
        holder.nameView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        String name_text = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        holder.nameView.setText(name_text);

        if (invert) {
            holder.stampLabel.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.stampLabel.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        if (invert) {
            holder.stampView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.stampView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        String stamp_text = cursor.getString(cursor.getColumnIndexOrThrow("stamp"));
        holder.stampView.setText(stamp_text);

        if (invert) {
            holder.notesLabel.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.notesLabel.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        if (invert) {
            holder.notesView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.notesView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        String notes_text = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
        holder.notesView.setText(notes_text);

        Double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        Double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

        if (invert) {
        	holder.positionLabel.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.positionLabel.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        if (invert) {
            holder.positionView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.positionView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        // Latitude comes first, then longitude, each as LatLonFormat.toGM output followed by its
        // hemisphere marker, with one space between them.
        String position_string = LatLonFormat.toGM(latitude) + LatLonFormat.getLatitudeHemisphere(latitude) + " " + LatLonFormat.toGM(longitude) + LatLonFormat.getLongitudeHemisphere(longitude); 
        holder.positionView.setText(position_string);

        // set click listeners, attach the id of the item thats been clicked to the callback
        final int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        // showing is read once per bind and captured by the listeners, so a tap reports the value
        // from when the row was last bound.
        holder.showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with 1 flips the flag, so a shown waypoint (1) requests 0 and a hidden one
                // (0) requests 1.
                waypointListCallback.onWayPointListShowClick(idWayPoint, (showing ^ 1));
            }
        });
        holder.snapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snap and nav pass the current flag unchanged, leaving any change to the
                // activity.
                waypointListCallback.onWayPointListSnapClick(idWayPoint, showing);
            }
        });
        holder.navView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waypointListCallback.onWayPointListNavClick(idWayPoint, showing);
            }
        });

        // toggle waypoint display
        if (showing == 1) {
            // A showing value of 1 gets the active eye icon; any other value falls back to the
            // platform's plain view icon.
            holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
        } else {
            holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
        }
        // toggle navigation icon for activated target
        if (mBound && mService.getRoutingType().equals(1) && mService.getWptId().equals(idWayPoint)) {
            // Reached only when the service is bound, its routing type is 1 and its waypoint id
            // equals this row's id. The mBound test comes first and short-circuits the rest, so
            // mService is never called before onServiceConnected. Binding is asynchronous and the
            // connection callback does not refresh the list, so rows bound earlier keep the plain
            // icon until they are bound again.
            holder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon_activated));
        } else {
            holder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon));
        }

    }

    /*
     * List view items click listeners call these methods in their holding activity, passing
     * the id of the waypoint thats been clicked
     */
    public interface OnWayPointListListener {
        /**
         * Each call receives the waypoint's _id; showing is already inverted for show clicks and
         * unchanged for snap and nav.
         */
        void onWayPointListShowClick(Integer id, Integer showing);
        void onWayPointListSnapClick(Integer id, Integer showing);
        void onWayPointListNavClick(Integer id, Integer showing);
    }

    /*
     * View holder pattern, optimises performance and responsiveness
     * Does away with the need to keep inflating and searching layouts
     * every time the list is scrolled
     */
    private class ViewHolder {

        /**
         * These are looked up once per inflated row in the constructor below and reused each time
         * the row is rebound.
         */
        TextView nameView, positionView, stampView, notesView, positionLabel, stampLabel, notesLabel;
        ImageView showView, snapView, navView;

        ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.nameView);
            positionView = (TextView) v.findViewById(R.id.positionView);
            stampView = (TextView) v.findViewById(R.id.stampView);
            notesView = (TextView) v.findViewById(R.id.notesView);
            positionLabel = (TextView) v.findViewById(R.id.positionLabel);
            stampLabel = (TextView) v.findViewById(R.id.stampLabel);
            notesLabel = (TextView) v.findViewById(R.id.notesLabel);
            showView = (ImageView) v.findViewById(R.id.showView);
            snapView = (ImageView) v.findViewById(R.id.snapView);
            navView = (ImageView) v.findViewById(R.id.navView);
        }

    }

    /*
     * Defines callbacks for the service binding, passed to bindService()
     */
    private ServiceConnection mConnection= new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //We've bound to LocationService, cast the IBinder and get LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            // mService is set before mBound becomes true, so a bind that sees mBound true on this
            // thread also sees the service.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The stale mService reference stays, but clearing mBound stops bindView from using
            // it.
            mBound = false;
        }

    };

    // Releases the binding made in the constructor (on the application, since the retained list
    // outlives a rotation of its activity); the owning fragment calls this in onDestroy.
    public void unbind() {
        // The guard only unbinds while connected, because unbindService throws if the connection
        // is not registered.
        if (mBound) {
            // This has to be the application context, the same one the constructor used for
            // bindService.
            context.getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
    }


}
