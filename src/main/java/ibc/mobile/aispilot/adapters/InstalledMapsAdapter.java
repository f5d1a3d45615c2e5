/*
 * Cursor adapter listing installed map files, one row each with name, timestamp, size in megabytes
 * and a show/hide toggle. newView inflates the row layout and caches its child views in a
 * ViewHolder tag, which bindView reads to fill the row from the current cursor row. Tapping the
 * toggle reports the map id and the flipped flag to the hosting activity through
 * OnInstalledMapsListener. Row colours follow the "invert" flag in the "dayNightSetting"
 * preferences.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;

import java.math.BigDecimal;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class InstalledMapsAdapter  extends SimpleCursorAdapter {
	private LayoutInflater layoutInflater;
	private Context context;
	public OnInstalledMapsListener mCallback;
	private PreferencesFacade dayNightPrefs;

	public InstalledMapsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context=context;
		layoutInflater = LayoutInflater.from(context);
		// The context must be an ITripActivity and also implement OnInstalledMapsListener,
		// otherwise construction fails with ClassCastException.
		mCallback = (ITripActivity) context;
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
	}

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = layoutInflater.inflate(R.layout.fragment_mapfile_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Read on every bind, so rows pick up a day/night change as they are rebound; the inverted
		// background is dark with light text, and the normal one is the reverse.
		final boolean invert=dayNightPrefs.getBoolean("invert", false);

		view.setBackgroundColor(invert ? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light));

    	final ViewHolder holder = (ViewHolder) view.getTag();
    	
    	// Captured as final so the click listener set below reports the id of this row, not of
    	// whatever row the cursor points at later.
    	final Integer idMap = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    	
    	//name
    	holder.nameView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
    	holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    	
    	//stamp
    	holder.dateLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
    	holder.dateView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
    	holder.dateView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));

    	//size
    	holder.sizeLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
    	holder.sizeView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
    	// The size column is in bytes and is divided by 1048576 and rounded half-up to one
    	// decimal: 1572864 gives 1.5 and shows "1.5mb".
    	double size=new BigDecimal(cursor.getInt(cursor.getColumnIndexOrThrow("size"))/1048576.0).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();
    	holder.sizeView.setText(Double.toString(size)+"mb");
    	
    	//showing
    	final Integer showing=cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
    	// A new listener is set on each bind, replacing the one from the row this recycled view
    	// showed before.
    	holder.showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// XOR with 1 flips the flag, so 1 is reported as 0 and 0 as 1; other values would
            	// not simply toggle.
            	mCallback.onInstalledMapShowClick(idMap,(showing ^ 1));
            }
    	});
    	// Only a value of exactly 1 shows the active icon; any other value shows the platform's
    	// default view icon.
    	if (showing.equals(1)) holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
    	else holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
    }

	/**
	 * Holds the child views found once in newView so that each bind avoids repeated findViewById
	 * lookups.
	 */
	private static class ViewHolder {
        TextView nameView;
        ImageView fileTypeView;
        ImageView showView;
        TextView sizeView;
        TextView dateView;
        TextView updateView;
        TextView dateLabel;
        TextView sizeLabel;
        TextView updateLabelView;

        ViewHolder(View view) {
        	nameView = (TextView) view.findViewById(R.id.nameView);
            showView = (ImageView) view.findViewById(R.id.showView);
            fileTypeView = (ImageView) view.findViewById(R.id.fileTypeView);
            sizeLabel = (TextView) view.findViewById(R.id.sizeLabel);
            sizeView = (TextView) view.findViewById(R.id.sizeView);
            dateLabel = (TextView) view.findViewById(R.id.dateLabel);
            dateView = (TextView) view.findViewById(R.id.dateView);
            updateView = (TextView) view.findViewById(R.id.updateView);
            updateLabelView = (TextView) view.findViewById(R.id.updateLabelView);
        }
	}

	/**
	 * Implemented by the hosting activity; it receives the map's _id and the requested new showing
	 * value, and the list updates only if the cursor is requeried.
	 */
	public interface OnInstalledMapsListener {
		public void onInstalledMapShowClick(Integer idMap, Integer showing);
	}
}
