package ibc.mobile.aispilot.kml;

import ibc.mobile.aispilot.utils.LineBuilder;

/**
 * One KML Point placemark. A LinePlacemarkModel also keeps its vertices as these.
 */
public class PlacemarkModel {
    public double latitude;
    public double longitude;
    public String title;
    public String description;
    public String timestamp;

    public PlacemarkModel(double lat, double lon) {
        latitude = lat;
        longitude = lon;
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
        // In CDATA, as the description, so a name with & or < keeps the document valid.
        builder.addLine("<name><![CDATA[" + title + "]]></name>");
        builder.addLine("<description><![CDATA[" + description + "]]></description>");
        // A point without a (parseable) stamp is written without TimeStamp.
        if (timestamp != null) {
            builder.addLine("<TimeStamp>");
            builder.addLine("<when>" + timestamp + "</when>");
            builder.addLine("</TimeStamp>");
        }
        builder.addLine("<Point>");
        builder.addLine("<coordinates>" + longitude + "," + latitude + "</coordinates>");
        builder.addLine("</Point>");
        builder.addLine("</Placemark>");
        return builder.toString();
    }
}
