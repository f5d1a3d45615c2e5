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

/**
 * Shows one map file per cursor row, using the columns _id, name, stamp, size and showing. Colours
 * follow the shared "invert" preference.
 */
public class ZipMapsAdapter extends SimpleCursorAdapter {

    public OnZipMapsListener mCallback;
    private Context context;
    private LayoutInflater layoutInflater;
	private PreferencesFacade dayNightPrefs;

    // Constructor
    public ZipMapsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // The context must implement ITripActivity or this cast throws.
        mCallback = (ITripActivity) context;
        // This is the same preferences file as the waypoint list, so both lists switch day and
        // night together.
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
    }

    // Allows access to the new view, created in its superclass
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = layoutInflater.inflate(R.layout.fragment_zipfile_item, parent, false);
        ViewHolder holder = new ViewHolder(rowView);
        rowView.setTag(holder);
        return rowView;
    }

    // The cursor has already been set to the correct position, bindVIew() just needs to access the data
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // Read on every bind, so a changed setting applies on the next redraw.
        boolean invert = dayNightPrefs.getBoolean("invert", false);
        if (invert) {
            view.setBackgroundColor(context.getResources().getColor(R.color.ui_dark));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.ui_light));
        }
        ViewHolder holder = (ViewHolder)view.getTag();

        // specific to this class, not parent class; every map file has a unique ID
        final Integer idMap = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        if (invert) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        String name_text = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        holder.nameView.setText(name_text);

        if (invert) {
            holder.dateLabel.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.dateLabel.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        if (invert) {
            holder.dateView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.dateView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        String stamp_text = cursor.getString(cursor.getColumnIndexOrThrow("stamp"));
        holder.dateView.setText(stamp_text);

        if (invert) {
            holder.sizeLabel.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.sizeLabel.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        if (invert) {
            holder.sizeView.setTextColor(context.getResources().getColor(R.color.ui_light));
        } else {
            holder.sizeView.setTextColor(context.getResources().getColor(R.color.ui_dark));
        }
        BigDecimal size;
        // Bytes are divided by 1048576 (2^20). For example, 3,000,000 bytes gives about 2.861.
        size = new BigDecimal(cursor.getInt(cursor.getColumnIndexOrThrow("size"))/1048576.0);
        // Rounds half up to one decimal place, so 2.861 becomes 2.9.
        size = size.setScale(1, BigDecimal.ROUND_HALF_UP);
        // Whole values keep their decimal, so 3 MiB shows as "3.0mb".
        String size_text = Double.toString(size.doubleValue())+"mb";
        holder.sizeView.setText(size_text);

        // set click listeners, attach the id of the item thats been clicked to the callback
        final Integer showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        holder.showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the requested new state: 1 becomes 0 and 0 becomes 1.
                mCallback.onZipMapShowClick(idMap, (showing ^ 1));
            }
        });

        // toggle show map icon for each item
        if (showing.equals(1)) {
            holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_blue));
        } else {
            holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
        }

    }

    /*
     * List view items click listeners call these methods in their holding activity, passing
     * the id of the map file thats been clicked
     */
    public interface OnZipMapsListener {
        /**
         * showing is the state the user asked for, not the current one.
         */
        void onZipMapShowClick(Integer id, Integer showing);
    }

    /*
     * View holder pattern, optimises performance and responsiveness
     * Does away with the need to keep inflating and searching layouts
     * every time the list is scrolled
     */
    private static class ViewHolder {

        TextView nameView, sizeView, sizeLabel, dateLabel, dateView, updateLabelView, updateView;
        ImageView showView, fileTypeView;

        /**
         * The class is static, so a holder keeps no reference to the adapter.
         */
        ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.nameView);
            showView = (ImageView) v.findViewById(R.id.showView);
            fileTypeView = (ImageView) v.findViewById(R.id.fileTypeView);
            sizeLabel = (TextView) v.findViewById(R.id.sizeLabel);
            sizeView = (TextView) v.findViewById(R.id.sizeView);
            dateLabel = (TextView) v.findViewById(R.id.dateLabel);
            dateView = (TextView) v.findViewById(R.id.dateView);
            updateView = (TextView) v.findViewById(R.id.updateView);
            updateLabelView = (TextView) v.findViewById(R.id.updateLabelView);
        }
    }

}
