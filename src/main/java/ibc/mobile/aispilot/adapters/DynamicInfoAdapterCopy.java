/*
 * Builds one tile of a rearrangeable grid of navigation readouts. Each grid item is a map whose
 * first entry's key chooses a layout and whose value, as a String, is the text shown. getView
 * inflates a fresh layout on every call rather than reusing convertView, then scales its text from
 * the shared textSize and fills it in. Unit labels and speed conversion come from the default
 * shared preferences. Cross-track colours come from the "invert" flag in the separate
 * "dayNightSetting" preferences.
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

public class DynamicInfoAdapterCopy extends BaseDynamicGridAdapter {
	private Context context;
	/**
	 * Base size that every label is scaled from; with the default 32, unit labels get 32/3 = 10
	 * and ETE values get 24.
	 */
	private Integer textSize=32;
	private SharedPreferences preferences;
	private PreferencesFacade customPrefs;

	public DynamicInfoAdapterCopy(Context context, List<?> items, int columnCount) {
		super(context, items, columnCount);

		this.context=context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Opens the "dayNightSetting" file separately from the default preferences, so the
		// "invert" flag is read from there and not from the user settings.
		customPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));

	}

	/**
	 * Affects only views built by later getView calls; tiles already on screen keep their old
	 * sizes until the grid redraws them.
	 */
	public void setTextSize(Integer textSize) {
		this.textSize=textSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read on every call, so a day/night switch shows up the next time the grid redraws; it is
		// used only for the neutral cross-track colours.
		boolean invert = customPrefs.getBoolean("invert", false);

		// Fallback returned unchanged when the key matches no branch below, giving an empty tile.
		View v=new View(context);

		// Items must be HashMaps with String values; any other type throws ClassCastException here
		// or at a later cast.
		@SuppressWarnings({ "unchecked"})
		HashMap<String, ?> hm = (HashMap<String, ?>) getItem(position);

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map.Entry<String,?> e = ((Map.Entry)hm.entrySet().iterator().next());

		if (e.getKey().equals("time")) {
			v=inflater.inflate(R.layout.box_time, null);
			final TextView timeView = ((TextView) v.findViewById(R.id.timeView));
			final TextView timeUnitView = ((TextView) v.findViewById(R.id.timeUnitView));
			timeView.setTextSize(textSize);
			// Integer division: a textSize of 32 gives a unit label of size 10.
			timeUnitView.setTextSize(textSize/3);
			timeView.setText(((String)e.getValue()));
			timeUnitView.setText("h");
		}

		else if (e.getKey().equals("position")) {
			v=inflater.inflate(R.layout.box_position, null);
			final TextView posDummyView = ((TextView) v.findViewById(R.id.posDummyView));
			final TextView latitudeView = ((TextView) v.findViewById(R.id.latitudeView));
			final TextView longitudeView = ((TextView) v.findViewById(R.id.longitudeView));
			posDummyView.setTextSize(textSize);
			// Two stacked coordinate lines each take about half the height: (32/2)-1 = 15.
			latitudeView.setTextSize((textSize/2)-1);
			longitudeView.setTextSize((textSize/2)-1);
			// On an empty value the coordinate fields keep whatever text the layout inflated with.
			if (!((String)e.getValue()).equals("")) {
				try {
					// Expects "lat lon" separated by one space; a value with no space makes
					// parts[1] throw, and the catch clears both fields.
					String[] parts = ((String)e.getValue()).split(" ");
					latitudeView.setText(parts[0]);
					longitudeView.setText(parts[1]);
				}
				catch (Exception exc) {exc.printStackTrace(); latitudeView.setText(""); longitudeView.setText("");}
			}
		}

		else if (e.getKey().equals("speed")) {
			v=inflater.inflate(R.layout.box_speed, null);
			final TextView txtSpeedView = ((TextView) v.findViewById(R.id.txtSpeedView));
			final TextView txtSpeedUnitView = ((TextView) v.findViewById(R.id.txtSpeedUnitView));
			txtSpeedView.setTextSize(textSize);
			txtSpeedUnitView.setTextSize(textSize/3);
			// Only the exact value "KN" shows the raw figure; any other setting is treated as
			// metric and converted.
			String sMeasureUnit=preferences.getString("measureUnit", getContext().getString(R.string.pref_measure_unit_default));
			try {
				if (sMeasureUnit.equals("KN")) {
					txtSpeedUnitView.setText("kt");
					txtSpeedView.setText(((String)e.getValue()));
				}
				else {
					txtSpeedUnitView.setText("km/h");
					// The value is taken as knots and multiplied by 1.852, rounded half-up to one
					// decimal: "10" becomes 18.52 and shows "18.5"; a non-numeric value is caught,
					// leaving the unit label set and the number blank.
					txtSpeedView.setText((new BigDecimal(Double.parseDouble((String)e.getValue())*1.852).setScale(1,BigDecimal.ROUND_HALF_UP).toString()));					
				}
			}
			catch (Exception exc) {exc.printStackTrace();}
		}

		else if (e.getKey().equals("course")) {
			v=inflater.inflate(R.layout.box_course, null);
			final TextView courseView = ((TextView) v.findViewById(R.id.courseView));
			final TextView courseUnitView = ((TextView) v.findViewById(R.id.courseUnitView));
			courseView.setTextSize(textSize);
			courseUnitView.setTextSize(textSize);
			courseView.setText(((String)e.getValue()));
			courseUnitView.setText("°");
		}

		else if (e.getKey().equals("heading")) {
			v=inflater.inflate(R.layout.box_heading, null);
			final TextView headingView = ((TextView) v.findViewById(R.id.headingView));
			final TextView headingUnitView = ((TextView) v.findViewById(R.id.headingUnitView));
			headingView.setTextSize(textSize);
			headingUnitView.setTextSize(textSize);
			try {
				int heading=Integer.parseInt(((String)e.getValue()));
				// The raw text is shown unless it parses to the service's no-heading constant,
				// which shows "N/D"; a non-integer value is caught and blanks the field.
				headingView.setText((heading==LocationService.HEADING_NO_DISPONIBLE) ? "N/D" : ((String)e.getValue()));
			}
			catch (Exception exc) {headingView.setText("");exc.printStackTrace();}			
			headingUnitView.setText("°");
		}

		else if (e.getKey().equals("bearing")) {
			v=inflater.inflate(R.layout.box_bearing, null);
			final TextView bearingToView = ((TextView) v.findViewById(R.id.bearingToView));
			final TextView bearingToUnitView = ((TextView) v.findViewById(R.id.bearingToUnitView));
			bearingToView.setTextSize(textSize);
			bearingToUnitView.setTextSize(textSize);
			bearingToView.setText(((String)e.getValue()));
			bearingToUnitView.setText("°");
		}

		else if (e.getKey().equals("nextcourse")) {
			v=inflater.inflate(R.layout.box_nextcourse, null);
			final TextView nextCourseView = ((TextView) v.findViewById(R.id.nextCourseView));
			final TextView nextCourseUnitView = ((TextView) v.findViewById(R.id.nextCourseUnitView));
			nextCourseView.setTextSize(textSize);
			nextCourseUnitView.setTextSize(textSize);
			nextCourseView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("dist")) {
			v=inflater.inflate(R.layout.box_dist, null);
			final TextView totalDistView = ((TextView) v.findViewById(R.id.totalDistView));
			final TextView totalDistUnitView = ((TextView) v.findViewById(R.id.totalDistUnitView));
			totalDistView.setTextSize(textSize);
			totalDistUnitView.setTextSize(textSize/3);
			totalDistView.setText(((String)e.getValue()));
			totalDistUnitView.setText("nm");
		}

		else if (e.getKey().equals("wptnext")) {
			v=inflater.inflate(R.layout.box_wptnext, null);
			final TextView wptNextView = ((TextView) v.findViewById(R.id.wptNextView));
			final TextView wptDummyView = ((TextView) v.findViewById(R.id.wptDummyView));
			wptDummyView.setTextSize(textSize);
			wptNextView.setTextSize(textSize/2);
			wptNextView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("destete")) {
			v=inflater.inflate(R.layout.box_destete, null);
			final TextView destEteView = ((TextView) v.findViewById(R.id.destEteView));
			final TextView destEteUnitView = ((TextView) v.findViewById(R.id.destEteUnitView));
			final TextView destEteDummyView = ((TextView) v.findViewById(R.id.destEteDummyView));
			destEteDummyView.setTextSize(textSize);
			// ETE values use three quarters of the base size, truncated to int: 32 gives 24.
			destEteView.setTextSize((int) (textSize*0.75));
			destEteUnitView.setTextSize(textSize/3);
			destEteView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("nextete")) {
			v=inflater.inflate(R.layout.box_nextete, null);
			final TextView nextEteView = ((TextView) v.findViewById(R.id.nextEteView));
			final TextView nextEteUnitView = ((TextView) v.findViewById(R.id.nextEteUnitView));
			final TextView nextEteDummyView = ((TextView) v.findViewById(R.id.nextEteDummyView));
			nextEteDummyView.setTextSize(textSize);
			nextEteView.setTextSize((int) (textSize*0.75));
			nextEteUnitView.setTextSize(textSize/3);
			nextEteView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("favete")) {
			v=inflater.inflate(R.layout.box_favete, null);
			final TextView favEteView = ((TextView) v.findViewById(R.id.favEteView));
			final TextView favEteUnitView = ((TextView) v.findViewById(R.id.favEteUnitView));
			final TextView favEteDummyView = ((TextView) v.findViewById(R.id.favEteDummyView));
			favEteDummyView.setTextSize(textSize);
			favEteView.setTextSize((int) (textSize*0.75));
			favEteUnitView.setTextSize(textSize/3);
			favEteView.setText(((String)e.getValue()));
		}
		
		else if (e.getKey().equals("totaleta")) {
			v=inflater.inflate(R.layout.box_totaleta, null);
			final TextView totalEtaView = ((TextView) v.findViewById(R.id.totalEtaView));
			final TextView totalEtaUnitView = ((TextView) v.findViewById(R.id.totalEtaUnitView));
			totalEtaView.setTextSize(textSize);
			totalEtaUnitView.setTextSize(textSize/3);
			totalEtaView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("nexteta")) {
			v=inflater.inflate(R.layout.box_nexteta, null);
			final TextView nextEtaView = ((TextView) v.findViewById(R.id.nextEtaView));
			final TextView nextEtaUnitView = ((TextView) v.findViewById(R.id.nextEtaUnitView));
			nextEtaView.setTextSize(textSize);
			nextEtaUnitView.setTextSize(textSize/3);
			nextEtaView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("faveta")) {
			v=inflater.inflate(R.layout.box_faveta, null);
			final TextView favEtaView = ((TextView) v.findViewById(R.id.favEtaView));
			final TextView favEtaUnitView = ((TextView) v.findViewById(R.id.favEtaUnitView));
			favEtaView.setTextSize(textSize);
			favEtaUnitView.setTextSize(textSize/3);
			favEtaView.setText(((String)e.getValue()));
		}

		else if (e.getKey().equals("xtk")) {
			v=inflater.inflate(R.layout.box_xtk, null);
			final TextView xtkView = ((TextView) v.findViewById(R.id.xtkView));
			final TextView xtkUnitView = ((TextView) v.findViewById(R.id.xtkUnitView));
			final ImageView xtkLeftImageView = ((ImageView) v.findViewById(R.id.xtkImageView));
			final ImageView xtkRightImageView = ((ImageView) v.findViewById(R.id.xtkRightImageView));
			xtkView.setTextSize(textSize);
			xtkUnitView.setTextSize(textSize/3);
			// An empty cross-track value takes the neutral branch below, so no arrow and no signed
			// colour is shown.
			if (!((String)e.getValue()).equals("")) {
				// Only the magnitude is displayed and direction is shown by colour and arrow
				// instead: "-3" shows "3". This line parses as an integer, so a decimal value
				// throws here.
				xtkView.setText(Integer.toString(Math.abs(Integer.parseInt((String)e.getValue()))));
				Integer xtk = (int) Math.round(Double.parseDouble((String)e.getValue()));
				// Negative means red with the left arrow and positive means green with the right
				// arrow; the opposite arrow is cleared in each case.
				if (xtk < 0) {
					xtkView.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
					xtkUnitView.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
					xtkLeftImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.xtkleft));
					xtkRightImageView.setImageDrawable(null);
				}
				else if (xtk > 0) {
					xtkView.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
					xtkUnitView.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
					xtkRightImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.xtkrightgreen));
					xtkLeftImageView.setImageDrawable(null);
				}
				else {	
					// Zero uses the neutral colour, light when inverted and dark otherwise, and
					// clears both arrows.
					xtkView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
					xtkUnitView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
					xtkLeftImageView.setImageDrawable(null);
					xtkRightImageView.setImageDrawable(null);
				}
			}
			else {
				xtkView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
				xtkUnitView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
				xtkView.setText(((String)e.getValue()));
				xtkLeftImageView.setImageDrawable(null);
				xtkRightImageView.setImageDrawable(null);
			}
		}

		else if (e.getKey().equals("rot")) {
			v=inflater.inflate(R.layout.box_rot, null);
			final TextView rotView = ((TextView) v.findViewById(R.id.rotView));
			final TextView rotUnitView = ((TextView) v.findViewById(R.id.rotUnitView));
			rotView.setTextSize(textSize);
			rotUnitView.setTextSize(textSize/3);
			try {
				// The try only guards setText, since no parsing is done for rate of turn.
				rotView.setText(((String)e.getValue()));
			}
			catch (Exception exc) {rotView.setText("");exc.printStackTrace();}
		}

		return v;
	}
}
