/*
 * Fills a drag-and-drop grid of navigation readouts. Each grid item is a map whose first entry's
 * key picks one of eighteen boxes inflated once in the constructor, and whose value is the text
 * shown in that box. getView recolours, resizes and refills the chosen box on every call, reading
 * the day/night invert flag and the speed unit from preferences each time. It then applies the
 * shared cell height, label style and background. Text size and cell height come from the setters
 * and take effect from the next getView; each key owns a single view instance that is refilled and
 * returned on every draw.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.services.LocationService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

/**
 * Builds on the dynamic-grid base adapter, which holds the item list and supplies the getItem and
 * getContext calls used in getView.
 */
public class DynamicFullInfoAdapter extends BaseDynamicGridAdapter {
    /**
     * Stored here, but getView reads resources through the base class's getContext() instead.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Default shared preferences; getView reads only "measureUnit" from them, in the speed box.
     */
    private PreferencesFacade sharedPrefs;
    /**
     * Separate "dayNightSetting" preferences file; getView reads its "invert" flag on every call.
     */
    private PreferencesFacade customPrefs;
    /**
     * Holds the box returned by the latest getView. It starts as a blank View, which is what a
     * first call with an unrecognised key returns; later unrecognised keys return the previously
     * filled box.
     */
    private View view;
    /**
     * One pre-inflated box per item key. Each is filled in place and returned as is, so a key
     * always maps to the same View object.
     */
    private View timeBoxView;
    private View posBoxView;
    private View speedBoxView;
    private View cogBoxView;
    private View hdgBoxView;
    private View brgBoxView;
    private View nextCourseBoxView;
    private View distBoxView;
    private View nextWptBoxView;
    private View destEteBoxView;
    private View nextEteBoxView;
    private View favEteBoxView;
    private View totalEtaBoxView;
    private View nextEtaBoxView;
    private View favEtaBoxView;
    private View xtkBoxView;
    private View rotBoxView;
    private View rotPBoxView;
    /**
     * Base text size handed to TextView.setTextSize. Other sizes are derived from it by integer
     * division or scaling: with 32, units get 10, labels 8, coordinates 15 and ETE values 24.
     */
    private Integer textSize = 32;
    private int mode = 0;
    /**
     * Cell height in pixels, used as the height of the AbsListView.LayoutParams set on each box.
     */
    private int boxHeight = 180;

    /**
     * Passes the items and column count to the base adapter, then prepares the preference readers
     * and all boxes up front, so getView never inflates.
     */
    public DynamicFullInfoAdapter(Context context, List<?> items, int columnCount) {
        super(context, items, columnCount);

        this.context = context;
        // Wraps the app's default SharedPreferences in the mapsforge PreferencesFacade so values
        // are read through getString/getBoolean with defaults.
        this.sharedPrefs = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        this.customPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
        this.view = new View(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init name+value boxes
        this.timeBoxView = inflater.inflate(R.layout.box_time, null);
        this.posBoxView = inflater.inflate(R.layout.box_position, null);
        this.speedBoxView = inflater.inflate(R.layout.box_speed, null);
        this.cogBoxView = inflater.inflate(R.layout.box_course, null);
        this.hdgBoxView = inflater.inflate(R.layout.box_heading, null);
        this.brgBoxView = inflater.inflate(R.layout.box_bearing, null);
        this.nextCourseBoxView = inflater.inflate(R.layout.box_nextcourse, null);
        this.distBoxView = inflater.inflate(R.layout.box_dist, null);
        this.nextWptBoxView = inflater.inflate(R.layout.box_wptnext, null);
        this.destEteBoxView = inflater.inflate(R.layout.box_destete, null);
        this.nextEteBoxView = inflater.inflate(R.layout.box_nextete, null);
        this.favEteBoxView = inflater.inflate(R.layout.box_favete, null);
        this.totalEtaBoxView = inflater.inflate(R.layout.box_totaleta, null);
        this.nextEtaBoxView = inflater.inflate(R.layout.box_nexteta, null);
        this.favEtaBoxView = inflater.inflate(R.layout.box_faveta, null);
        this.xtkBoxView = inflater.inflate(R.layout.box_xtk, null);
        this.rotBoxView = inflater.inflate(R.layout.box_rot, null);
        this.rotPBoxView = inflater.inflate(R.layout.box_rotpilot, null);
    }

    /**
     * Read on the next getView; nothing here redraws boxes already on screen.
     */
    public void setTextSize(Integer size) { this.textSize = size; }

    /**
     * Pixel height applied to every box in getView; like the text size, it only affects boxes
     * drawn afterwards.
     */
    public void setBoxHeight(Integer height) { this.boxHeight = height; }

    public void setLightMode(int mode) { this.mode = mode; }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        // Read on each call, so a day/night change shows on the next redraw without rebuilding the
        // adapter.
        boolean invert = customPrefs.getBoolean("invert", false);

        // Items must be HashMap<String, String>. Only the first entry returned by its iterator is
        // used, so a map with several entries shows one of them in HashMap order. An empty map
        // makes next() throw NoSuchElementException.
        Map.Entry pair = ((HashMap<String, String>) getItem(i)).entrySet().iterator().next();

        // Time
        if (((String) pair.getKey()).equals("time")) {

            // Keys are tested in an if/else chain and each branch only touches its own box. Views
            // are looked up inside the box rather than in the parent grid.
            TextView timeTextView = (TextView) timeBoxView.findViewById(R.id.timeView);
            TextView timeUnitTextView = (TextView) timeBoxView.findViewById(R.id.timeUnitView);

            // Text uses ui_dark normally and ui_light when inverted, the opposite of the
            // background chosen at the end of getView, so text stays readable in both modes.
            timeTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            timeUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

            timeTextView.setTextSize(textSize);
            // Unit labels are a third of the value size, by integer division: 32 gives 10, and 35
            // gives 11.
            timeUnitTextView.setTextSize(textSize / 3);

            timeTextView.setText((String) pair.getValue());
            timeUnitTextView.setText("h");

            this.view = timeBoxView;

        } else

        // Position
        if (((String) pair.getKey()).equals("position")) {

            // Only the dummy view gets the full textSize. The two coordinate lines use textSize /
            // 2 - 1 (15 for 32), so both fit in the box.
            TextView latPosDummyTextView = (TextView) posBoxView.findViewById(R.id.posDummyView);
            TextView latPosTextView = (TextView) posBoxView.findViewById(R.id.latitudeView);
            TextView lngPosTextView = (TextView) posBoxView.findViewById(R.id.longitudeView);

            latPosTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            lngPosTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

            latPosDummyTextView.setTextSize(textSize);
            latPosTextView.setTextSize(textSize / 2 - 1);
            lngPosTextView.setTextSize(textSize / 2 - 1);

            // An empty value skips the update entirely. Because the box is reused, the coordinates
            // from the previous call stay visible.
            if (!((String) pair.getValue()).equals("")) {
                try {
                    // Latitude and longitude are expected as two tokens separated by one space. A
                    // value without a space makes latlngPos[1] throw, which is caught and blanks
                    // both lines.
                    String[] latlngPos = ((String) pair.getValue()).split(" ");
                    latPosTextView.setText(latlngPos[0]);
                    lngPosTextView.setText(latlngPos[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    latPosTextView.setText("");
                    lngPosTextView.setText("");
                }
            }

            this.view = posBoxView;

        } else

        // SOG
        if (((String) pair.getKey()).equals("speed")) {

            TextView speedTextView = (TextView) speedBoxView.findViewById(R.id.txtSpeedView);
            TextView speedUnitTextView = (TextView) speedBoxView.findViewById(R.id.txtSpeedUnitView);

            // Speed and course use the holo blue pair, dark normally and bright when inverted.
            speedTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_blue_dark) : getContext().getResources().getColor(android.R.color.holo_blue_bright));
            speedUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_blue_dark) : getContext().getResources().getColor(android.R.color.holo_blue_bright));

            speedTextView.setTextSize(textSize);
            speedUnitTextView.setTextSize(textSize / 3);

            // Falls back to the pref_measure_unit_default string resource when the preference is
            // unset.
            String measureUnit = this.sharedPrefs.getString("measureUnit", getContext().getString(R.string.pref_measure_unit_default));

            try {
                // "KN" shows the incoming value untouched with a "kt" unit. Any other setting
                // converts from knots to km/h.
                if (measureUnit.equals("KN")) {
                    speedUnitTextView.setText("kt");
                    speedTextView.setText((String) pair.getValue());
                } else {
                    speedUnitTextView.setText("km/h");
                    // Multiplies knots by 1.852 and rounds half-up to one decimal. For example,
                    // "10" gives 18.52, shown as 18.5, and "7.3" gives 13.5196, shown as 13.5.
                    BigDecimal kmh = new BigDecimal(Double.parseDouble((String) pair.getValue()) * 1.852).setScale(1, BigDecimal.ROUND_HALF_UP);
                    speedTextView.setText(kmh.toString());
                }
            } catch (Exception e) {
                // On a parse failure the unit already reads "km/h", but the value keeps whatever
                // text the box showed before.
                e.printStackTrace();
            }

            this.view = speedBoxView;

        } else

        // COG
        if (((String) pair.getKey()).equals("course")) {

            TextView courseTextView = (TextView) cogBoxView.findViewById(R.id.courseView);
            TextView courseUnitTextView = (TextView) cogBoxView.findViewById(R.id.courseUnitView);

            courseTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_blue_dark) : getContext().getResources().getColor(android.R.color.holo_blue_bright));
            courseUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_blue_dark) : getContext().getResources().getColor(android.R.color.holo_blue_bright));

            courseTextView.setTextSize(textSize);
            // The degree sign is drawn at the same size as the number, unlike the one-third-size
            // units of other boxes.
            courseUnitTextView.setTextSize(textSize);

            courseTextView.setText((String) pair.getValue());
            courseUnitTextView.setText("\u00B0");

            this.view = cogBoxView;

        } else

        // HDG
        if (((String) pair.getKey()).equals("heading")) {

            TextView headingTextView = (TextView) hdgBoxView.findViewById(R.id.headingView);
            TextView headingUnitTextView = (TextView) hdgBoxView.findViewById(R.id.headingUnitView);

            headingTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            headingUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

            headingTextView.setTextSize(textSize);
            headingUnitTextView.setTextSize(textSize);

            // 511 means heading not available
            try {
                // The value must parse as an int. Equality with
                // LocationService.HEADING_NO_DISPONIBLE shows "N/D" instead, while a string such
                // as "12.5" or "" throws and is blanked by the catch.
                headingTextView.setText((Integer.parseInt((String) pair.getValue()) != LocationService.HEADING_NO_DISPONIBLE) ? (String) pair.getValue() : "N/D");
            } catch (Exception e) {
                headingTextView.setText("");
                e.printStackTrace();
            }

            headingUnitTextView.setText("\u00B0");

            this.view = hdgBoxView;

        } else

        // BRG
        if (((String) pair.getKey()).equals("bearing")) {

            TextView bearingTextView = (TextView) brgBoxView.findViewById(R.id.bearingToView);
            TextView bearingUnitTextView = (TextView) brgBoxView.findViewById(R.id.bearingToUnitView);

            // Bearing and the route boxes below use the holo green pair, dark normally and light
            // when inverted.
            bearingTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            bearingUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            bearingTextView.setTextSize(textSize);
            bearingUnitTextView.setTextSize(textSize);

            bearingTextView.setText((String) pair.getValue());
            bearingUnitTextView.setText("\u00B0");

            this.view = brgBoxView;

        } else

        // NEXT COURSE
        if (((String) pair.getKey()).equals("nextcourse")) {

            TextView nextCourseTextView = (TextView) nextCourseBoxView.findViewById(R.id.nextCourseView);
            TextView nextCourseUnitTextView = (TextView) nextCourseBoxView.findViewById(R.id.nextCourseUnitView);

            nextCourseTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            nextCourseUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            nextCourseTextView.setTextSize(textSize);
            nextCourseUnitTextView.setTextSize(textSize);

            // The unit view is coloured and sized but its text is never set here, so it shows what
            // the layout defines.
            nextCourseTextView.setText((String) pair.getValue());

            this.view = nextCourseBoxView;

        } else

        // DIST
        if (((String) pair.getKey()).equals("dist")) {

            TextView totalDistTextView = (TextView) distBoxView.findViewById(R.id.totalDistView);
            TextView totalDistUnitTextView = (TextView) distBoxView.findViewById(R.id.totalDistUnitView);

            totalDistTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            totalDistUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            totalDistTextView.setTextSize(textSize);
            totalDistUnitTextView.setTextSize(textSize / 3);

            totalDistTextView.setText((String) pair.getValue());
            totalDistUnitTextView.setText("nm");

            this.view = distBoxView;

        } else

        // WPT NEXT
        if (((String) pair.getKey()).equals("wptnext")) {

            TextView nextWptTextView = (TextView) nextWptBoxView.findViewById(R.id.wptNextView);
            // The dummy view is sized but never coloured. The waypoint name uses half the text
            // size, 16 for 32.
            TextView nextWptDummyTextView = (TextView) nextWptBoxView.findViewById(R.id.wptDummyView);

            nextWptTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            // The dummy view is sized at the full textSize while the name gets half of it.
            nextWptDummyTextView.setTextSize(textSize);
            nextWptTextView.setTextSize(textSize / 2);

            nextWptTextView.setText((String) pair.getValue());

            this.view = nextWptBoxView;

        } else

        // Dest ETE
        if (((String) pair.getKey()).equals("destete")) {

            TextView destEteTextView = (TextView) destEteBoxView.findViewById(R.id.destEteView);
            TextView destEteUnitTextView = (TextView) destEteBoxView.findViewById(R.id.destEteUnitView);
            TextView dummyView = (TextView) destEteBoxView.findViewById(R.id.destEteDummyView);

            // The dummy view takes the full text size, while the value is scaled by 0.75 and
            // truncated by the int cast: 32 gives 24, and 30 gives 22.
            dummyView.setTextSize(textSize);

            destEteTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            destEteUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            destEteTextView.setTextSize((int) (textSize * 0.75));
            destEteUnitTextView.setTextSize(textSize / 3);

            // Only the value text is set. The unit's text comes from the layout.
            destEteTextView.setText((String) pair.getValue());

            this.view = destEteBoxView;

        } else

        // Next ETE
        if (((String) pair.getKey()).equals("nextete")) {

            TextView nextEteTextView = (TextView) nextEteBoxView.findViewById(R.id.nextEteView);
            TextView nextEteUnitTextView = (TextView) nextEteBoxView.findViewById(R.id.nextEteUnitView);
            TextView dummyView = (TextView) nextEteBoxView.findViewById(R.id.nextEteDummyView);

            dummyView.setTextSize(textSize);

            nextEteTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            nextEteUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            nextEteTextView.setTextSize((int) (textSize * 0.75));
            nextEteUnitTextView.setTextSize(textSize / 3);

            // Same sizing and colouring as destination ETE, filled into the next-waypoint box.
            nextEteTextView.setText((String) pair.getValue());

            this.view = nextEteBoxView;

        } else

        // Fav ETE
        if (((String) pair.getKey()).equals("favete")) {

            TextView favEteTextView = (TextView) favEteBoxView.findViewById(R.id.favEteView);
            TextView favEteUnitTextView = (TextView) favEteBoxView.findViewById(R.id.favEteUnitView);
            TextView dummyView = (TextView) favEteBoxView.findViewById(R.id.favEteDummyView);

            dummyView.setTextSize(textSize);

            favEteTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            favEteUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            favEteTextView.setTextSize((int) (textSize * 0.75));
            favEteUnitTextView.setTextSize(textSize / 3);

            // Same sizing and colouring as destination ETE, filled into the favourite box.
            favEteTextView.setText((String) pair.getValue());

            this.view = favEteBoxView;

        } else

        // Total ETA
        if (((String) pair.getKey()).equals("totaleta")) {

            TextView etaTextView = (TextView) totalEtaBoxView.findViewById(R.id.totalEtaView);
            TextView etaUnitTextView = (TextView) totalEtaBoxView.findViewById(R.id.totalEtaUnitView);

            etaTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            etaUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            // ETA values use the full text size, unlike the 0.75-scaled ETE values. The unit text
            // again comes from the layout.
            etaTextView.setTextSize(textSize);
            etaUnitTextView.setTextSize(textSize / 3);

            etaTextView.setText((String) pair.getValue());

            this.view = totalEtaBoxView;

        } else

        // Next ETA
        if (((String) pair.getKey()).equals("nexteta")) {

            TextView etaTextView = (TextView) nextEtaBoxView.findViewById(R.id.nextEtaView);
            TextView etaUnitTextView = (TextView) nextEtaBoxView.findViewById(R.id.nextEtaUnitView);

            etaTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            etaUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            etaTextView.setTextSize(textSize);
            etaUnitTextView.setTextSize(textSize / 3);

            // Same handling as total ETA, filled into the next-ETA box.
            etaTextView.setText((String) pair.getValue());

            this.view = nextEtaBoxView;

        } else

        // Fav ETA
        if (((String) pair.getKey()).equals("faveta")) {

            TextView etaTextView = (TextView) favEtaBoxView.findViewById(R.id.favEtaView);
            TextView etaUnitTextView = (TextView) favEtaBoxView.findViewById(R.id.favEtaUnitView);

            etaTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
            etaUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

            etaTextView.setTextSize(textSize);
            etaUnitTextView.setTextSize(textSize / 3);

            // Same handling as total ETA, filled into the favourite-ETA box.
            etaTextView.setText((String) pair.getValue());

            this.view = favEtaBoxView;

        } else

        // XTK
        if (((String) pair.getKey()).equals("xtk")) {

            TextView xtkTextView = (TextView) xtkBoxView.findViewById(R.id.xtkView);
            TextView xtkUnitTextView = (TextView) xtkBoxView.findViewById(R.id.xtkUnitView);

            // The neutral colours set here are overridden below for a non-zero, non-empty value.
            xtkTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            xtkUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

            // The two arrow images show the side of the deviation. Both are set on every call
            // because the box is reused and an earlier arrow would otherwise remain.
            ImageView xtkLeftArrow = (ImageView) xtkBoxView.findViewById(R.id.xtkImageView);
            ImageView xtkRightArrow = (ImageView) xtkBoxView.findViewById(R.id.xtkRightImageView);

            xtkTextView.setTextSize(textSize);
            xtkUnitTextView.setTextSize(textSize / 3);

            // An empty value shows empty text, clears both arrows and restores the neutral
            // colours.
            if (!((String) pair.getValue()).equals("")) {
                // The displayed text drops the sign and needs an integer string: "-12" shows "12".
                // A value such as "2.5" throws NumberFormatException here, and no catch surrounds
                // it.
                xtkTextView.setText(Integer.toString(Math.abs(Integer.parseInt((String) pair.getValue()))));

                // The side is decided from the value rounded as a double: "-12" gives -12 (port),
                // "7" gives 7 (starboard) and "0" gives 0.
                Integer xtkInt = (int) Math.round(Double.parseDouble((String) pair.getValue()));

                // negative: port side, positive: starboard side, zero: on track
                if (xtkInt < 0) {
                    // Port deviation uses the holo red pair and the left arrow, and clears the
                    // right arrow.
                    xtkTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_red_dark) : getContext().getResources().getColor(android.R.color.holo_red_light));
                    xtkUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_red_dark) : getContext().getResources().getColor(android.R.color.holo_red_light));

                    xtkLeftArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.xtkleft));
                    xtkRightArrow.setImageDrawable(null);
                } else if (xtkInt > 0) {
                    // Starboard deviation uses the holo green pair and the green right arrow, and
                    // clears the left arrow.
                    xtkTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));
                    xtkUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(android.R.color.holo_green_dark) : getContext().getResources().getColor(android.R.color.holo_green_light));

                    xtkRightArrow.setImageDrawable(getContext().getResources().getDrawable(R.drawable.xtkrightgreen));
                    xtkLeftArrow.setImageDrawable(null);
                } else {
                    // Zero deviation returns to the neutral colours with no arrows.
                    xtkTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
                    xtkUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

                    xtkLeftArrow.setImageDrawable(null);
                    xtkRightArrow.setImageDrawable(null);
                }
            } else {
                xtkTextView.setText((String) pair.getValue());
                xtkLeftArrow.setImageDrawable(null);
                xtkRightArrow.setImageDrawable(null);
                xtkTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
                xtkUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            }

            this.view = xtkBoxView;

        } else

        // ROT
        if (((String) pair.getKey()).equals("rot")) {

            TextView rotTextView = (TextView) rotBoxView.findViewById(R.id.rotView);
            TextView rotUnitTextView = (TextView) rotBoxView.findViewById(R.id.rotUnitView);

            rotTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            rotUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

            rotTextView.setTextSize(textSize);
            rotUnitTextView.setTextSize(textSize / 3);

            try {
                // Compares the text exactly against "-99999.0" and shows "N/D" on a match. Any
                // other spelling of that number, such as "-99999", is displayed as it arrives.
                rotTextView.setText((!((String) pair.getValue()).equals("-99999.0")) ? (String) pair.getValue() : "N/D");
            } catch (Exception e) {
                rotTextView.setText("");
                e.printStackTrace();
            }

            this.view = rotBoxView;

        } else

        // ROTP
        if (((String) pair.getKey()).equals("rotp")) {

            TextView rotTextView = (TextView) rotPBoxView.findViewById(R.id.rotPilotView);
            TextView rotUnitTextView = (TextView) rotPBoxView.findViewById(R.id.rotPilotUnitView);

            rotTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            rotUnitTextView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));

            rotTextView.setTextSize(textSize);
            rotUnitTextView.setTextSize(textSize / 3);

            try {
                // Same "-99999.0" test as the rot box, applied to the rotp box.
                rotTextView.setText((!((String) pair.getValue()).equals("-99999.0")) ? (String) pair.getValue() : "N/D");
            } catch (Exception e) {
                rotTextView.setText("");
                e.printStackTrace();
            }

            this.view = rotPBoxView;
        }

        // Every box gets full width and boxHeight pixels. These AbsListView params replace the
        // ones lost when the layouts were inflated without a parent.
        this.view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, boxHeight));

        try {
            // Each box layout is expected to contain an itemLabel view. If one does not,
            // findViewById returns null and the resulting exception is caught and logged, and the
            // box is still returned.
            TextView textView = (TextView) this.view.findViewById(R.id.itemLabel);
            textView.setTextColor((!invert) ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light));
            // Labels get a quarter of the text size: 32 gives 8.
            textView.setTextSize(textSize / 4);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The background is ui_light normally and ui_dark when inverted, opposite to the text
        // colours set above.
        if (!invert)
            this.view.setBackgroundColor(getContext().getResources().getColor(R.color.ui_light));
        else
            this.view.setBackgroundColor(getContext().getResources().getColor(R.color.ui_dark));

        // convertView is ignored. The returned object is the box stored for this key, the same
        // instance on every call.
        return this.view;
    }
}
