/*
 * Keeps the mutable state of one tracked vessel: its latest position report, its static and voyage
 * data, and closest-approach figures. Every field starts at a sentinel ("N/D", -1,
 * Double.MAX_VALUE or a LocationService "not available" constant) until setPositionData or
 * setVesselData overwrite it. The two setters are independent, so either kind of data can arrive
 * first. updateCPA projects both this vessel and the own vessel one second ahead in a planar
 * coordinate system, then stores the time and distance of closest approach. getColor and getIcon
 * pick display styles from a static table keyed by ship_type, and the Parcelable side carries only
 * mmsi, ais_version, imo_number and vessel_name.
 */
package ibc.mobile.aispilot.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import ibc.mobile.aispilot.routing.MeetingPoint;
import ibc.mobile.aispilot.services.LocationService;
import ibc.mobile.aispilot.utils.CPACalc;
import ibc.mobile.aispilot.utils.MapUtils;
import ibc.mobile.aispilot.utils.Point;
import ibc.mobile.aispilot.utils.Track;
import ibc.mobile.aispilot.utils.Vector;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.model.LatLong;

public class AisVesselModel implements Parcelable {

    /**
     * Shared by both setters, each of which overwrites it. It stays -1 until one of them runs.
     */
    public Integer mmsi = -1;           // position + vessel

    // Position fields
    public String sentence_type = "N/D";
    public Integer nav_status = -1;         // in Integer due to 'undefined' value
    public Double rate_of_turn = 128.0;
    public Double speed = 0.0;
    public Double accuracy = 0.0;
    /**
     * updateCPA compares latitude and longitude against these LocationService constants to decide
     * whether the vessel has a usable fix.
     */
    public Double latitude = LocationService.LATITUDE_NOT_AVAILABLE;
    public Double longitude = LocationService.LONGITUDE_NOT_AVAILABLE;
    public Double course = 0.0;
    public Integer heading = LocationService.HEADING_NO_DISPONIBLE;
    public Integer time_stamp = -1;
    public Integer maneuver = -1;
    public String spare = "N/D";
    public Integer raim = -1;
    public Integer radio = -1;

    /**
     * Double.MAX_VALUE marks "not yet known", so an unset value compares larger than any real
     * distance, bearing or time.
     */
    public Double distanceTo = Double.MAX_VALUE;
    public Double bearingTo = Double.MAX_VALUE;
    /**
     * Only updateCPA writes these two. They keep their previous values (MAX_VALUE at first)
     * whenever updateCPA skips its work.
     */
    public Double cpaTime = Double.MAX_VALUE;
    public Double cpaDistance = Double.MAX_VALUE;

    // Favorites / nearest feature
    public int starred = 0;
    public int nearest = 0;

    // Routing monitoring
    public MeetingPoint meetingPoint = null;
    /**
     * Static, so one table serves every instance. The static block fills it once, with keys 0 and
     * 20 through 99; any other ship_type has no entry, and getColor and getIcon fall back to their
     * defaults for it.
     */
    public static final Map<Integer, VesselStyle> styleMap = new HashMap<>();

    // Vessel fields
    public Integer ais_version = -1;
    public Integer imo_number = -1;
    public String call_sign = "N/D";
    public String vessel_name = "N/D";
    public Integer ship_type = -1;
    /**
     * The dimension fields have no initializer and stay null until setVesselData supplies them.
     */
    public Integer to_bow;           // dimensions
    public Integer to_stern;
    public Integer to_port;
    public Integer to_starboard;
    public Integer fix_type = -1;
    public Integer eta_month = -1;
    public Integer eta_day = -1;
    public Integer eta_hour = -1;
    public Integer eta_minute = -1;
    public Double draught = 0.0;
    public String destination = "N/D";
    public Integer terminal_ready = -1;

    /**
     * Field initializers run before this body, so a new vessel has an empty name and call sign
     * rather than "N/D". Every other field keeps its initializer value.
     */
    public AisVesselModel() {
        vessel_name = "";
        call_sign = "";
    }

    /**
     * Overwrites only the static and voyage fields; position and CPA fields are left as they are.
     * The parameter order lists to_port and to_starboard before to_stern, unlike the field order,
     * so callers must follow the parameters.
     */
    public void setVesselData(
            Integer mmsi,
            Integer ais_version,
            Integer imo_number,
            String call_sign,
            String vessel_name,
            Integer ship_type,
            Integer to_bow,
            Integer to_port,
            Integer to_starboard,
            Integer to_stern,
            Integer fix_type,
            Integer eta_month,
            Integer eta_day,
            Integer eta_hour,
            Integer eta_minute,
            Double draught,
            String destination,
            Integer terminal_ready) {

        this.mmsi = mmsi;
        this.ais_version = ais_version;
        this.imo_number = imo_number;
        this.call_sign = call_sign;
        this.vessel_name = vessel_name;
        this.ship_type = ship_type;
        this.to_bow = to_bow;
        this.to_port = to_port;
        this.to_starboard = to_starboard;
        this.to_stern = to_stern;
        this.fix_type = fix_type;
        this.eta_month = eta_month;
        this.eta_day = eta_day;
        this.eta_hour = eta_hour;
        this.eta_minute = eta_minute;
        this.draught = draught;
        this.destination = destination;
        this.terminal_ready = terminal_ready;
    }

    /**
     * Overwrites only the position fields, distanceTo and bearingTo; the vessel fields and
     * cpaTime/cpaDistance are left unchanged. accuracy and bearingTo are primitive doubles, so a
     * null cannot be passed for them.
     */
    public void setPositionData(
            Integer mmsi,
            String sentenceType,
            Integer nav_status,
            Double rate_of_turn,
            Double speed,
            double accuracy,
            Double latitude,
            Double longitude,
            Double course,
            Integer heading,
            Integer time_stamp,
            Integer maneuver,
            String spare,
            Integer raim,
            Integer radio,
            Double distanceTo,
            double bearingTo,
            double cpaTime,
            double cpaDistance) {

        this.mmsi = mmsi;
        this.sentence_type = sentenceType;
        this.nav_status = nav_status;
        this.rate_of_turn = rate_of_turn;
        this.speed = speed;
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.heading = heading;
        this.time_stamp = time_stamp;
        this.maneuver = maneuver;
        this.spare = spare;
        this.raim = raim;
        this.radio = radio;
        this.distanceTo = distanceTo;
        this.bearingTo = bearingTo;
    }

    /**
     * The result depends on calling this after each new position of either vessel, since it reads
     * only the current fields and arguments. Both vessels are treated as moving in a straight line
     * at constant speed from where they are now.
     */
    public void updateCPA(double ownVesselLatitude, double ownVesselLongitude, float ownVesselCOG, double ownVesselSOG) {
        // If either vessel lacks a position, the method returns without touching cpaTime or
        // cpaDistance.
        if ((this.latitude != LocationService.LATITUDE_NOT_AVAILABLE) && (this.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) &&
                (ownVesselLatitude != LocationService.LATITUDE_NOT_AVAILABLE) && (ownVesselLongitude != LocationService.LONGITUDE_NOT_AVAILABLE)) {

            LatLong mapCenter = new LatLong(ownVesselLatitude, ownVesselLongitude);

            // Multiplying by 1852 / 60 / 60 turns knots into meters per second, so the future
            // point is one second of travel ahead. For example, 10 kn gives 10 * 1852 / 3600 ≈
            // 5.14.
            LatLong ownVesselFuturePosition =
                    MapUtils.getDestinationPoint(mapCenter, ownVesselCOG, ownVesselSOG * 1852.0 / 60.0 / 60.0);

            // A null speed is taken as 0, so this vessel's future point then equals its current
            // position and its vector is zero.
            LatLong vesselFuturePosition =
                    MapUtils.getDestinationPoint(new LatLong(this.latitude, this.longitude), this.course,
                            (this.speed != null ? this.speed : 0.0) * 1852.0 / 60.0 / 60.0);
            // The projection is looked up by name on every call. Transforming into it gives planar
            // x/y coordinates, so a velocity can be taken as a simple difference of points.
            Projection pjProjection = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22196");
            // Point2D is built as (longitude, latitude), i.e. x first. Swapping the order would
            // project the wrong point.
            Point2D.Double pjOwnVesselPosition = pjProjection.transform(new Point2D.Double(ownVesselLongitude, ownVesselLatitude), new Point2D.Double(0.0, 0.0));
            Point2D.Double pjVesselPosition = pjProjection.transform(new Point2D.Double(this.longitude, this.latitude), new Point2D.Double(0.0, 0.0));
            Point2D.Double pjOwnVesselFuturePosition = pjProjection.transform(new Point2D.Double(ownVesselFuturePosition.longitude, ownVesselFuturePosition.latitude), new Point2D.Double(0.0, 0.0));
            Point2D.Double pjVesselFuturePosition = pjProjection.transform(new Point2D.Double(vesselFuturePosition.longitude, vesselFuturePosition.latitude), new Point2D.Double(0.0, 0.0));
            // Each vector is the projected one-second displacement, future point minus current
            // point, narrowed to float for Vector.
            Vector vectorOwnVessel = new Vector((float) (pjOwnVesselFuturePosition.x - pjOwnVesselPosition.x), (float) (pjOwnVesselFuturePosition.y - pjOwnVesselPosition.y));
            Vector vectorAisVessel = new Vector((float) (pjVesselFuturePosition.x - pjVesselPosition.x), (float) (pjVesselFuturePosition.y - pjVesselPosition.y));
            // Each Track pairs a vessel's projected start point with its per-second vector. The
            // own vessel must be passed first, in the same order to both CPACalc calls.
            Track ownVesselTrack = new Track(new Point(((float) pjOwnVesselPosition.x), (float) pjOwnVesselPosition.y), vectorOwnVessel);
            Track aisVesselTrack = new Track((new Point(((float) pjVesselPosition.x), (float) pjVesselPosition.y)), vectorAisVessel);
            this.cpaTime = (double) CPACalc.cpa_time(ownVesselTrack, aisVesselTrack);
            this.cpaDistance = (double) CPACalc.cpa_distance(ownVesselTrack, aisVesselTrack);
        }
    }

    /**
     * Example: ship_type 30 gives "#593511", while ship_type 10 (no entry) or null gives
     * "#000000".
     */
    public String getColor() {

        if (ship_type != null) {
            if (styleMap.get(ship_type) != null) {
                return styleMap.get(ship_type).color;
            }
        }

        return "#000000";
    }

    public String getIcon() {

        // A nav_status of 1, 5, 6 or 7 takes priority over ship type. For example, nav_status 5
        // with ship_type 60 gives "white0", not "blue1_90".
        if ((this.nav_status != null) && (this.nav_status.equals(1) || this.nav_status.equals(5) || this.nav_status.equals(6) || this.nav_status.equals(7))) {
            return "white0";
        }

        if (ship_type != null) {
            if (styleMap.get(ship_type) != null) {
                return styleMap.get(ship_type).icon;
            }
        }
        // Reached when nav_status is not one of those four and ship_type is null or has no table
        // entry.
        return "lightgray1_90";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only four fields are written, in a fixed order that createFromParcel must read back in the
     * same order. writeInt unboxes its Integer, so mmsi, ais_version and imo_number must not be
     * null here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mmsi);
        dest.writeInt(ais_version);
        dest.writeInt(imo_number);
        dest.writeString(vessel_name);
    }

    /**
     * The rebuilt vessel comes from the no-arg constructor, so every field other than the four
     * read back has its default value. For example, its position is "not available" and its
     * cpaTime is MAX_VALUE.
     */
    public static final Parcelable.Creator<AisVesselModel> CREATOR = new Parcelable.Creator<AisVesselModel>() {

        @Override
        public AisVesselModel createFromParcel(Parcel source) {
            AisVesselModel vessel = new AisVesselModel();
            vessel.mmsi = source.readInt();
            vessel.ais_version = source.readInt();
            vessel.imo_number = source.readInt();
            vessel.vessel_name = source.readString();
            return vessel;
        }

        @Override
        public AisVesselModel[] newArray(int size) {
            return new AisVesselModel[size];
        }
    };

    static {
        // Entries go to every code from 20 to 99, plus 0. Most share the gray style; the
        // exceptions are 30, 36–37, 40–49, 50 and 52, 60–69, and 80–89. Changing a row here
        // changes both the color and the icon for that ship type.
        styleMap.put(0, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(20, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(21, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(22, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(23, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(24, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(25, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(26, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(27, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(28, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(29, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(30, new VesselStyle("#593511", "brown1_90"));
        styleMap.put(31, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(32, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(33, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(34, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(35, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(36, new VesselStyle("#8C008C", "magenta1_90"));
        styleMap.put(37, new VesselStyle("#8C008C", "magenta1_90"));
        styleMap.put(38, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(39, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(40, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(41, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(42, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(43, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(44, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(45, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(46, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(47, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(48, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(49, new VesselStyle("#8A8A00", "yellow1_90"));
        styleMap.put(50, new VesselStyle("#006666", "cyan1_90"));
        styleMap.put(51, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(52, new VesselStyle("#006666", "cyan1_90"));
        styleMap.put(53, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(54, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(55, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(56, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(57, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(58, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(59, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(60, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(61, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(62, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(63, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(64, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(65, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(66, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(67, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(68, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(69, new VesselStyle("#0000FF", "blue1_90"));
        styleMap.put(70, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(71, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(72, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(73, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(74, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(75, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(76, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(77, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(78, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(79, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(80, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(81, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(82, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(83, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(84, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(85, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(86, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(87, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(88, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(89, new VesselStyle("#6B1DAE", "red1_90"));
        styleMap.put(90, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(91, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(92, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(93, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(94, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(95, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(96, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(97, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(98, new VesselStyle("#808080", "lightgray1_90"));
        styleMap.put(99, new VesselStyle("#808080", "lightgray1_90"));
    }
}
