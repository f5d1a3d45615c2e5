/*
 * Binds each row of a track cursor into a list item showing name, point count, length, average
 * speed, duration and start stamp, with show and snap buttons that report to the hosting activity.
 * For each row, bindView queries the provider for that track's points, counting them, summing span
 * lengths, averaging speed and taking the latest stamp. It derives the duration from the row's
 * stamp_ini and that latest stamp. The constructor binds to LocationService through the
 * application context so bindView can mark the track being recorded, and unbind releases the
 * binding. The hosting context must be an ITripActivity, since the constructor casts it.
 */
package ibc.mobile.aispilot.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class TrackListAdapter extends SimpleCursorAdapter {

	/**
	 * Used only by newView.
	 */
	private LayoutInflater layoutInflater;
	
	/**
	 * Valid only while mBound is true; it is set when the service connection completes.
	 */
	private LocationService mService;
	/**
	 * False until onServiceConnected, so rows bound before that show no tracking state.
	 */
	private boolean mBound = false;

	private Context context;
	/**
	 * Receives the show and snap clicks; it is assigned by casting the constructor's context.
	 */
	public OnTrackListListener trackListCallback;
	/**
	 * Holds the "invert" day/night flag, read on every bindView.
	 */
	private PreferencesFacade dayNightPrefs;
	//preferencias de aplicación
	private SharedPreferences preferences;	
	
	public TrackListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// Throws ClassCastException when the context is not an ITripActivity.
		trackListCallback = (ITripActivity) context;
		// Bound on the application context; unbind must release it through the same context and
		// connection.
		this.context.getApplicationContext().bindService(new Intent(this.context, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
		dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Both methods get the row's showing value in the parameter named splitting; show sends it
	 * toggled, snap sends it unchanged.
	 */
	public interface OnTrackListListener {
		public void onTrackListShowClick(Integer trackId, Integer splitting);
		public void onTrackListSnapClick(Integer trackId, Integer splitting);
	}
	
	/**
	 * Caches every child view of a track row so the lookups run once per inflated row.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView pointsView;
		TextView lengthView;
		TextView avgSpeedView;
		TextView durationView;
		TextView iniStampView;
		TextView pointsLabel;
		TextView lengthLabel;
		TextView avgSpeedLabel;
		TextView durationLabel;
		TextView iniStampLabel;
		ImageView showView;
		ImageView snapView;
		
		ViewHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.nameView);
			pointsView = (TextView) v.findViewById(R.id.pointsView);
			lengthView = (TextView) v.findViewById(R.id.lengthView);
			avgSpeedView = (TextView) v.findViewById(R.id.avgSpeedView);
			durationView = (TextView) v.findViewById(R.id.durationView);
			iniStampView = (TextView) v.findViewById(R.id.iniStampView);
			pointsLabel = (TextView) v.findViewById(R.id.pointsLabel);
			lengthLabel = (TextView) v.findViewById(R.id.lengthLabel);
			avgSpeedLabel = (TextView) v.findViewById(R.id.avgSpeedLabel);
			durationLabel = (TextView) v.findViewById(R.id.durationLabel);
			iniStampLabel = (TextView) v.findViewById(R.id.iniStampLabel);
			showView = (ImageView) v.findViewById(R.id.showView);
			snapView = (ImageView) v.findViewById(R.id.snapView);
		}
	}
	
	/**
	 * Always inflates fragment_track_list_item, regardless of the layout id passed to the
	 * constructor.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    final View rowView = layoutInflater.inflate(R.layout.fragment_track_list_item, parent, false);
	    //cache view fields into the holder
	    ViewHolder holder = new ViewHolder(rowView);
	    // bindView casts this tag back to a ViewHolder.
	    rowView.setTag(holder);
	    //return the whole list item view
	    return rowView;
	}
	
    /**
     * The same instance is used for bindService and unbindService, so it must not be replaced.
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
            // Only clears the flag; bindView then stops reading mService.
            mBound = false;
        }
    };

	// Releases the binding made in the constructor (on the application, since the retained list
	// outlives a rotation of its activity); the owning fragment calls this in onDestroy.
	public void unbind() {
		// Skips unbinding when the connection never completed or was already released.
		if (mBound) {
			context.getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
	}
	
	
	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		//setup night/day colors
    	boolean invert = dayNightPrefs.getBoolean("invert",false);
    	// Dark background with light text when invert is set, reversed otherwise. The name color
    	// is chosen at the end of this method, together with the tracking state.
    	view.setBackgroundColor( (invert) ? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light)  );
	    // here we already have a view inflated with the xml so we can
	    // cast the view as holder class we defined earlier
	    ViewHolder holder = (ViewHolder) view.getTag();
	    //get the int id
	    Integer idTrack = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	    //set the text fields
	    holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
	    //load val for showing
	    int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
	    //request computed values
	    Cursor totalsCursor = context.getContentResolver().query(
	    		IbcProvider.TRACKPOINT_URI, 
	    		new String[] {"COUNT(*) as puntos", "SUM(span_length) as total_length", "AVG(speed) as avg_speed", "MAX(stamp) as last_stamp"},
	    		"track_id = ?", new String[] { idTrack.toString() }, null);
	    // The aggregate query returns exactly one row, even for a track with no points. The cursor
	    // also needs a "stamp_ini" column, which the duration step reads.
	    if (totalsCursor != null) {
	    	//move to first value
	    	totalsCursor.moveToFirst();
	    	// Form and set points text field
	    	holder.pointsLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
		    holder.pointsView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	// The point count is shown as the raw text of COUNT(*).
	    	holder.pointsView.setText(totalsCursor.getString(totalsCursor.getColumnIndexOrThrow("puntos")));
	    	// Obtain and format the total length
	    	Double length = totalsCursor.getDouble(totalsCursor.getColumnIndexOrThrow("total_length"));
	    	holder.lengthLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) ); 
	    	holder.lengthView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	// One unit preference serves both the length and the average speed below.
	    	String ulength = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
	    	holder.lengthView.setText(FormatUtils.formatDistance(length, ulength));
	    	// Obtain and format the avg speed
	    	Double avgSpeed = totalsCursor.getDouble(totalsCursor.getColumnIndexOrThrow("avg_speed"));
	    	holder.avgSpeedLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	holder.avgSpeedView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	// The stored speeds are averaged in SQL, then converted and formatted by FormatUtils
	    	// using the length unit.
	    	holder.avgSpeedView.setText(FormatUtils.formatSpeed(avgSpeed, ulength));
	    	// Obtain and format the duration
	    	//prepare labels
	    	holder.durationLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	holder.durationView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	holder.iniStampLabel.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	holder.iniStampView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	//Setup duration
	    	try {
	    		// The pattern must match the stored stamp strings exactly. A null last_stamp, as
	    		// on a track with no points, or any unparsable stamp throws and lands in the catch
	    		// below.
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    		Date firstDate = sdf.parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini")));
	    		Date secondDate = sdf.parse(totalsCursor.getString(totalsCursor.getColumnIndexOrThrow("last_stamp")));
	    		// For example, a start of 10:15:00 and a last stamp of 12:20:30 on the same day
	    		// give 7,530,000 ms, which is 7530 s. That splits into 2 hours, 330 % 3600 / 60 =
	    		// 5 minutes and 30 seconds, shown as "02:05:30".
	    		long diff = secondDate.getTime() - firstDate.getTime();
	    		long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
	    		//calculate values
	    		long hours = diffSeconds / 3600;
	    		long minutes = (diffSeconds % 3600) / 60;
	    		long seconds = diffSeconds % 60;
	    		String elapsedTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
	    		//set textfield values
	    		holder.durationView.setText(elapsedTime);
	    		// The start stamp is shown exactly as stored, not reformatted.
	    		holder.iniStampView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini")));
	    	} catch (Exception e) {
	    		// On any failure both time fields are blanked, while the counts, length and speed
	    		// set above stay.
	    		e.printStackTrace();
	    		holder.durationView.setText("");
	    		holder.iniStampView.setText("");
	    	}	    	
	    	//finally close cursor
	    	totalsCursor.close();
	    } else {
	    	// Only the texts are cleared when the provider returns no cursor.
	    	holder.pointsView.setText("");
	        holder.lengthView.setText("");
	        holder.avgSpeedView.setText("");
	        holder.durationView.setText("");
	        holder.iniStampView.setText("");
	    }

	    // Set again on every bind because rows are recycled; the closure captures this row's id
	    // and showing value, and 1 becomes 0 while 0 becomes 1.
	    holder.showView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackListCallback.onTrackListShowClick(idTrack, showing ^ 1);
			}
		});

	    holder.snapView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the unchanged showing value.
				trackListCallback.onTrackListSnapClick(idTrack, showing);
			}
		});
	    
	    //update view icon
	    if (showing == 1) {
	    	// Only a showing value of exactly 1 gets the active icon.
	    	holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
	    } else {
	    	holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
	    }
	    
	    //update color for tracking
	    if (mBound == true && mService.isTracking() && idTrack.equals(mService.getTrackId())) {
	    	// Applies only while the bound service is tracking and its track id equals this row's.
	    	// The && order keeps mService unread while unbound. INVISIBLE hides the buttons but
	    	// keeps their space in the layout.
	    	holder.nameView.setTextColor(Color.RED);
	    	holder.showView.setVisibility(View.INVISIBLE);
	    	holder.snapView.setVisibility(View.INVISIBLE);
	    } else {
	    	// Restores the name color and both buttons, since a recycled row may have been red and
	    	// hidden for the tracked track.
	    	holder.nameView.setTextColor( (invert) ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark) );
	    	holder.showView.setVisibility(View.VISIBLE);
	    	holder.snapView.setVisibility(View.VISIBLE);
	    }	    
	}

}
