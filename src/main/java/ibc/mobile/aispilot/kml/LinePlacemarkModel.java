/*
 * Holds one track as an ordered list of points plus a title, description and timestamp, and
 * renders it as a KML Placemark containing a LineString. The add methods only set fields or append
 * points, and toString reads them all at the end, so the order of the setter calls does not
 * matter. Points are stored as PlacemarkModel objects, and only their latitude and longitude
 * fields are read here.
 */
package ibc.mobile.aispilot.kml;

import ibc.mobile.aispilot.utils.LineBuilder;

import java.util.ArrayList;
import java.util.List;

public class LinePlacemarkModel {
    public List<PlacemarkModel> points = new ArrayList<PlacemarkModel>();
    public String title;
    public String description;
    public String timestamp;

    public LinePlacemarkModel() {
    }

    /**
     * Points keep the order they were added in, which is the order the line is drawn.
     */
    public void addPoint(double lat, double lon) {
        points.add(new PlacemarkModel(lat, lon));
    }

    public void addTitle(String t) {
        title = t;
    }

    public void addDescription(String d) {
        description = d;
    }

    public void addTimestamp(String t) {
        timestamp = t;
    }

    @Override
    public String toString() {
        LineBuilder builder = new LineBuilder();

        builder.addLine("<Placemark>");
        // Fields are concatenated as they are, so one that was never set appears as the text
        // "null". The name and description sit in CDATA so they can carry markup.
        builder.addLine("<name><![CDATA[" + title + "]]></name>");
        builder.addLine("<description><![CDATA[" + description + "]]></description>");
        builder.addLine("<styleUrl>#loggerdefault</styleUrl>");
        builder.addLine("<TimeStamp>");
        // The timestamp is written exactly as given, with no check on its format.
        builder.addLine("<when>" + timestamp + "</when>");
        builder.addLine("</TimeStamp>");
        builder.addLine("<LineString>");
        builder.addLine("<coordinates>");
        for (PlacemarkModel p : points) {
            // KML expects longitude before latitude, with each pair followed by a space; for
            // example, lat 53.5 and lon 10.0 become "10.0,53.5 ".
            builder.append(p.longitude + "," + p.latitude + " ");
        }
        builder.addLine("</coordinates>");
        builder.addLine("</LineString>");

        builder.addLine("</Placemark>");
        return builder.toString();
    }
}
