/*
 * Supplies the cells of a grid of navigation readouts, one cell per item, where each item is a map
 * whose key, such as "time", "speed" or "xtk", picks the readout and whose value is the string to
 * show. The constructor inflates one box layout per key up front and keeps each in a field.
 * getView matches the item's key, sizes the box's text from the shared textSize, writes the value
 * and returns that stored box. setTextSize only affects later getView calls, so the grid has to be
 * redrawn for a new size to show. Speed units come from the default shared preferences, and the
 * neutral cross-track colour comes from a separate "dayNightSetting" store.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class DynamicInfoAdapter extends BaseDynamicGridAdapter {

    /**
     * Kept for resource lookups in getView: colours and drawables for the cross-track box.
     */
    private Context context;
    /**
     * Default shared preferences, read on every speed render for the "measureUnit" choice.
     */
    private SharedPreferences preferences;
    /**
     * Wraps the private "dayNightSetting" store; its "invert" flag picks ui_light or ui_dark as
     * the neutral text colour of the cross-track box.
     */
    private PreferencesFacade customPrefs;
    /**
     * Base size passed to TextView.setTextSize, which takes sp by default. Derived sizes use
     * integer maths: with 32, unit labels get 32 / 3 = 10, coordinates 32 / 2 - 1 = 15, the
     * waypoint name 16 and ETE values (int) (32 * 0.75) = 24.
     */
    private Integer textSize = 32;
    /**
     * Empty fallback cell returned for any key that matches no branch, so an unknown key gives a
     * blank cell instead of null.
     */
    private View view;

    /**
     * Used only in the constructor, to build every box once.
     */
    private LayoutInflater inflater;
    /**
     * Each box is inflated once and returned for every item with its key. Two items with the same
     * key therefore get the same View object, and a box keeps any text or image that a later call
     * does not overwrite.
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
     * Hands items and column count to the base grid adapter, opens both preference stores once and
     * eagerly inflates all eighteen boxes, so getView never inflates.
     */
    public DynamicInfoAdapter(final Context context, final List<?> items, final int columnCount) {
        super(context, items, columnCount);

        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A separate named store, not the default preferences, read through the mapsforge
        // preferences facade.
        this.customPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
        // Built here once so that every unmatched key shares the same blank view.
        this.view = new View(context);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so nothing is attached yet; getView hands these views out
        // later.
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
     * Only stored; sizes are applied inside getView, so each cell picks up the new value the next
     * time it is rendered.
     */
    public void setTextSize(Integer textSize) {
        this.textSize = textSize;
    }

    /**
     * Ignores convertView and parent and always returns one of the prebuilt boxes. The key of the
     * item's first map entry selects a branch in a chain of string comparisons. Any exception, for
     * example an item that is not a HashMap, a non-String key or value, or an empty map, is
     * printed and the method returns null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        boolean invert;

        try {

            // Read on every call, so a change in the day/night store shows on the next render
            // without rebuilding the adapter.
            invert = customPrefs.getBoolean("invert", false);

            // Only the first entry the iterator yields is used, and HashMap iteration order is
            // unspecified, so each item must hold exactly one key. An empty map throws
            // NoSuchElementException into the outer catch.
            Map.Entry pair = (Map.Entry) ((HashMap) getItem(position)).entrySet().iterator().next();

            if (((String) pair.getKey()).equals("time")) {

                TextView timeView = (TextView) timeBoxView.findViewById(R.id.timeView);
                TextView timeUnitView = (TextView) timeBoxView.findViewById(R.id.timeUnitView);
                timeView.setTextSize(textSize);
                // Unit labels are a third of the value size, truncated: 32 gives 10.
                timeUnitView.setTextSize(textSize / 3);
                timeView.setText((CharSequence) pair.getValue());
                timeUnitView.setText("h");
                return timeBoxView;

            } else if (((String) pair.getKey()).equals("position")) {

                // The dummy view takes the full size while latitude and longitude share the box at
                // half size minus one each, so 32 gives 15.
                TextView posDummyView = (TextView) posBoxView.findViewById(R.id.posDummyView);
                TextView latitudeView = (TextView) posBoxView.findViewById(R.id.latitudeView);
                TextView longitudeView = (TextView) posBoxView.findViewById(R.id.longitudeView);
                posDummyView.setTextSize(textSize);
                latitudeView.setTextSize(textSize / 2 - 1);
                longitudeView.setTextSize(textSize / 2 - 1);
                // An empty value leaves both coordinate views as they were, which on this reused
                // box means the last position shown stays visible.
                if (!((String) pair.getValue()).equals("")) {
                    try {
                        // Expects "lat lon" with one space. A value without a space yields a
                        // single part, so parts[1] throws after latitude was already set; the
                        // catch then clears both lines.
                        final String[] parts = ((String) pair.getValue()).split(" "); // split lat/lon. Delim. is space.
                        latitudeView.setText(parts[0]);
                        longitudeView.setText(parts[1]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        latitudeView.setText("");
                        longitudeView.setText("");
                    }
                }
                return posBoxView;

            } else if (((String) pair.getKey()).equals("speed")) {

                TextView speedView = (TextView) speedBoxView.findViewById(R.id.txtSpeedView);
                TextView speedUnitView = (TextView) speedBoxView.findViewById(R.id.txtSpeedUnitView);
                speedView.setTextSize(textSize);
                speedUnitView.setTextSize(textSize / 3);

                // Read on every render, so a unit change in settings applies to the next refresh.
                final String measureUnit = preferences.getString("measureUnit", this.getContext().getString(R.string.pref_measure_unit_default));
                try {
                    // For "KN" the value is shown unchanged. Otherwise it is treated as knots,
                    // multiplied by 1.852 and rounded half-up to one decimal: "5" gives 9.26,
                    // shown as "9.3". A non-numeric value throws after the "km/h" label is set,
                    // leaving the previous speed text.
                    if (measureUnit.equals("KN")) {
                        speedUnitView.setText("kt");
                        speedView.setText((CharSequence) pair.getValue());
                    } else {
                        speedUnitView.setText("km/h");
                        speedView.setText(new BigDecimal(Double.parseDouble((String) pair.getValue()) * 1.852).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return speedBoxView;

            } else if (((String) pair.getKey()).equals("course")) {

                TextView courseView = (TextView) cogBoxView.findViewById(R.id.courseView);
                TextView courseUnitView = (TextView) cogBoxView.findViewById(R.id.courseUnitView);
                courseView.setTextSize(textSize);
                // The degree sign is sized like the value, unlike the one-third unit labels used
                // elsewhere.
                courseUnitView.setTextSize(textSize);
                courseView.setText((CharSequence) pair.getValue());
                courseUnitView.setText("°");
                return cogBoxView;

            } else if (((String) pair.getKey()).equals("heading")) {

                TextView headingView = (TextView) hdgBoxView.findViewById(R.id.headingView);
                TextView headingUnitView = (TextView) hdgBoxView.findViewById(R.id.headingUnitView);
                headingView.setTextSize(textSize);
                headingUnitView.setTextSize(textSize);
                try {
                    // The value must parse as an integer; it is compared with the
                    // LocationService.HEADING_NO_DISPONIBLE marker and shown as "N/D" on a match.
                    // A value such as "12.5" throws, blanks the heading, and the degree sign below
                    // is still set.
                    if (Integer.parseInt((String) pair.getValue()) == LocationService.HEADING_NO_DISPONIBLE) {
                        headingView.setText("N/D");
                    } else {
                        headingView.setText((String) pair.getValue());
                    }
                } catch (Exception ex) {
                    headingView.setText("");
                    ex.printStackTrace();
                }
                headingUnitView.setText("°");
                return hdgBoxView;

            } else if (((String) pair.getKey()).equals("bearing")) {

                TextView bearingView = (TextView) brgBoxView.findViewById(R.id.bearingToView);
                TextView bearingUnitView = (TextView) brgBoxView.findViewById(R.id.bearingToUnitView);
                bearingView.setTextSize(textSize);
                bearingUnitView.setTextSize(textSize);
                bearingView.setText((CharSequence) pair.getValue());
                bearingUnitView.setText("°");
                return brgBoxView;

            } else if (((String) pair.getKey()).equals("nextcourse")) {

                TextView nextCourseView = (TextView) nextCourseBoxView.findViewById(R.id.nextCourseView);
                TextView nextCourseUnitView = (TextView) nextCourseBoxView.findViewById(R.id.nextCourseUnitView);
                nextCourseView.setTextSize(textSize);
                nextCourseUnitView.setTextSize(textSize);
                // Only the value text is set; the unit view keeps whatever text its layout
                // defines.
                nextCourseView.setText((CharSequence) pair.getValue());
                return nextCourseBoxView;

            } else if (((String) pair.getKey()).equals("dist")) {

                TextView distView = (TextView) distBoxView.findViewById(R.id.totalDistView);
                TextView distUnitView = (TextView) distBoxView.findViewById(R.id.totalDistUnitView);
                distView.setTextSize(textSize);
                distUnitView.setTextSize(textSize / 3);
                distView.setText((CharSequence) pair.getValue());
                distUnitView.setText("nm");
                return distBoxView;

            } else if (((String) pair.getKey()).equals("wptnext")) {

                TextView wptNextView = (TextView) nextWptBoxView.findViewById(R.id.wptNextView);
                TextView wptDummyView = (TextView) nextWptBoxView.findViewById(R.id.wptDummyView);
                // The dummy view holds the full size, and the waypoint name gets half of it: 32
                // gives 16.
                wptDummyView.setTextSize(textSize);
                wptNextView.setTextSize(textSize / 2);
                wptNextView.setText((CharSequence) pair.getValue());
                return nextWptBoxView;

            } else if (((String) pair.getKey()).equals("destete")) {

                TextView destEteView = (TextView) destEteBoxView.findViewById(R.id.destEteView);
                TextView destEteUnitView = (TextView) destEteBoxView.findViewById(R.id.destEteUnitView);
                TextView destEteDummyView = (TextView) destEteBoxView.findViewById(R.id.destEteDummyView);
                // The same three-view sizing is repeated for the "nextete" and "favete" boxes
                // below.
                destEteDummyView.setTextSize(textSize);

                // Dummy view takes the full text size, the value three quarters of it
                // With textSize 30 this gives 22.5, truncated to 22 by the cast.
                destEteView.setTextSize((int) (textSize * 0.75));
                // Truncated to a third like the other unit labels; the unit text itself is not set
                // here and comes from the layout.
                destEteUnitView.setTextSize(textSize / 3);
                destEteView.setText((CharSequence) pair.getValue());
                return destEteBoxView;

            } else if (((String) pair.getKey()).equals("nextete")) {

                TextView nextEteView = (TextView) nextEteBoxView.findViewById(R.id.nextEteView);
                TextView nextEteUnitView = (TextView) nextEteBoxView.findViewById(R.id.nextEteUnitView);
                TextView nextEteDummyView = (TextView) nextEteBoxView.findViewById(R.id.nextEteDummyView);
                nextEteDummyView.setTextSize(textSize);

                // Dummy view takes the full text size, the value three quarters of it
                nextEteView.setTextSize((int) (textSize * 0.75));
                nextEteUnitView.setTextSize(textSize / 3);
                nextEteView.setText((CharSequence) pair.getValue());
                return nextEteBoxView;

            } else if (((String) pair.getKey()).equals("favete")) {

                TextView favEteView = (TextView) favEteBoxView.findViewById(R.id.favEteView);
                TextView favEteUnitView = (TextView) favEteBoxView.findViewById(R.id.favEteUnitView);
                TextView favEteDummyView = (TextView) favEteBoxView.findViewById(R.id.favEteDummyView);
                favEteDummyView.setTextSize(textSize);

                // Dummy view takes the full text size, the value three quarters of it
                favEteView.setTextSize((int) (textSize * 0.75));
                favEteUnitView.setTextSize(textSize / 3);
                favEteView.setText((CharSequence) pair.getValue());
                return favEteBoxView;

            } else if (((String) pair.getKey()).equals("totaleta")) {

                TextView totalEtaView = (TextView) totalEtaBoxView.findViewById(R.id.totalEtaView);
                TextView totalEtaUnitView = (TextView) totalEtaBoxView.findViewById(R.id.totalEtaUnitView);
                totalEtaView.setTextSize(textSize);
                totalEtaUnitView.setTextSize(textSize / 3);
                // As with the other ETA boxes, only the value is written; the unit label's text is
                // left to the layout.
                totalEtaView.setText((CharSequence) pair.getValue());
                return totalEtaBoxView;

            } else if (((String) pair.getKey()).equals("nexteta")) {

                TextView nextEtaView = (TextView) nextEtaBoxView.findViewById(R.id.nextEtaView);
                TextView nextEtaUnitView = (TextView) nextEtaBoxView.findViewById(R.id.nextEtaUnitView);
                nextEtaView.setTextSize(textSize);
                nextEtaUnitView.setTextSize(textSize / 3);
                nextEtaView.setText((CharSequence) pair.getValue());
                return nextEtaBoxView;

            } else if (((String) pair.getKey()).equals("faveta")) {

                TextView favEtaView = (TextView) favEtaBoxView.findViewById(R.id.favEtaView);
                TextView favEtaUnitView = (TextView) favEtaBoxView.findViewById(R.id.favEtaUnitView);
                favEtaView.setTextSize(textSize);
                favEtaUnitView.setTextSize(textSize / 3);
                favEtaView.setText((CharSequence) pair.getValue());
                return favEtaBoxView;

            } else if (((String) pair.getKey()).equals("xtk")) {

                TextView xtkView = (TextView) xtkBoxView.findViewById(R.id.xtkView);
                TextView xtkUnitView = (TextView) xtkBoxView.findViewById(R.id.xtkUnitView);
                // Two image slots, one for each side, and each branch below sets or clears both.
                // Because the box is reused, an arrow left from an earlier value would otherwise
                // stay on screen.
                ImageView xtkImageView = (ImageView) xtkBoxView.findViewById(R.id.xtkImageView);
                ImageView xtkRightImageView = (ImageView) xtkBoxView.findViewById(R.id.xtkRightImageView);
                xtkView.setTextSize(textSize);
                xtkUnitView.setTextSize(textSize / 3);

                // An empty value falls to the else branch, which shows it blank with neutral
                // colours and no arrows.
                if (!((String) pair.getValue()).equals("")) {

                    // The magnitude is shown without sign, since colour and arrow give the side:
                    // "-12" is shown as "12". Integer.parseInt needs an integer string here, and
                    // anything else throws into the outer catch.
                    xtkView.setText(Integer.toString(Math.abs(Integer.parseInt((String) pair.getValue()))));
                    // The sign is read again from the same string and rounded, and it picks one of
                    // three display states.
                    Integer xtk = (int) Math.round(Double.parseDouble((String) pair.getValue()));

                    // Negative means red text and the left arrow, positive means green text and
                    // the right arrow, and zero means neutral colours with no arrow.
                    if (xtk < 0) {
                        // To the left
                        xtkView.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
                        xtkUnitView.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
                        xtkImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.xtkleft));
                        xtkRightImageView.setImageDrawable(null);
                    } else if (xtk > 0) {
                        // To the right
                        xtkView.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
                        xtkUnitView.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
                        xtkRightImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.xtkrightgreen));
                        xtkImageView.setImageDrawable(null);
                    } else {
                        // On course!
                        xtkView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
                        xtkUnitView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
                        xtkImageView.setImageDrawable(null);
                        xtkRightImageView.setImageDrawable(null);
                    }
                } else {
                    // Uses the same neutral colours as a zero reading, so an empty value shows no
                    // red or green left over from an earlier update.
                    xtkView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
                    xtkUnitView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
                    xtkView.setText((CharSequence) pair.getValue());
                    xtkImageView.setImageDrawable(null);
                    xtkRightImageView.setImageDrawable(null);
                }
                return xtkBoxView;

            } else if (((String) pair.getKey()).equals("rot")) {

                TextView rotView = (TextView) rotBoxView.findViewById(R.id.rotView);
                TextView rotUnitView = (TextView) rotBoxView.findViewById(R.id.rotUnitView);
                rotView.setTextSize(textSize);
                rotUnitView.setTextSize(textSize / 3);
                try {
                    // The match is an exact string comparison, so only the text "-99999.0" becomes
                    // "N/D", and other spellings of that number are shown as they are.
                    if (((String) pair.getValue()).equals("-99999.0")) {
                        rotView.setText("N/D");
                    } else {
                        rotView.setText((String) pair.getValue());
                    }
                } catch (Exception ex) {
                    rotView.setText("");
                    ex.printStackTrace();
                }
                return rotBoxView;

            } else if (((String) pair.getKey()).equals("rotp")) {

                TextView rotPilotView = (TextView) rotPBoxView.findViewById(R.id.rotPilotView);
                TextView rotPilotUnitView = (TextView) rotPBoxView.findViewById(R.id.rotPilotUnitView);
                rotPilotView.setTextSize(textSize);
                rotPilotUnitView.setTextSize(textSize / 3);
                try {
                    // Same exact-string check as the "rot" box, applied to the rotp value.
                    if (((String) pair.getValue()).equals("-99999.0")) {
                        rotPilotView.setText("N/D");
                    } else {
                        rotPilotView.setText((String) pair.getValue());
                    }
                } catch (Exception ex) {
                    rotPilotView.setText("");
                    ex.printStackTrace();
                }
                return rotPBoxView;

            } else {
                // Reached for any key no branch matches.
                return view;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after the outer catch has printed an exception; every successful branch has
        // already returned.
        return null;
    }


}
