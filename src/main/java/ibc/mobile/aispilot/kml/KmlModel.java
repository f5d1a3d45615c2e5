/*
 * Builds a KML document as text from collected point placemarks and line placemarks. Callers add
 * models through addPlacemark and addLinePlacemark, or through the lists the getters return, and
 * then call toString. toString resets the shared LineBuilder, writes the header with its single
 * style, appends each model's own text and closes with the footer. writeHeader and writeFooter
 * write into whichever builder is current, so calling them directly adds to the builder from the
 * constructor or from the last toString.
 */
package ibc.mobile.aispilot.kml;

import ibc.mobile.aispilot.utils.LineBuilder;

import java.util.ArrayList;
import java.util.List;

public class KmlModel {

    private List<PlacemarkModel> placemarks = new ArrayList<PlacemarkModel>();
    private List<LinePlacemarkModel> placelines = new ArrayList<LinePlacemarkModel>();
    private LineBuilder builder;

    public KmlModel() {
        builder = new LineBuilder();
    }

    public void writeHeader() {
        builder.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.addLine("<kml xmlns=\"http://earth.google.com/kml/2.2\">");
        builder.addLine("<Document>");
        // The id 'loggerdefault' is the style each line placemark points to through its styleUrl
        // "#loggerdefault".
        builder.addLine("<Style id='loggerdefault'>");
        builder.addLine("<IconStyle><color>FFFFCC00</color><colorMode>random</colorMode></IconStyle>");
        builder.addLine("<LineStyle><color>ff0000ff</color><width>7</width></LineStyle>");
        builder.addLine("</Style>");
    }

    public void writeFooter() {
        builder.addLine("</Document>");
        builder.addLine("</kml>");
    }

    public void addPlacemark(PlacemarkModel placemark) {
        placemarks.add(placemark);
    }

    public void addLinePlacemark(LinePlacemarkModel pl) {
        placelines.add(pl);
    }

    /**
     * Returns the list itself rather than a copy, so anything added or removed through it shows up
     * in the next toString.
     */
    public List<LinePlacemarkModel> getLinePlacemarks() {
        return placelines;
    }

    public List<PlacemarkModel> getPlacemarks() {
        return placemarks;
    }

    @Override
    public String toString() {
        // Output order is header, all point placemarks, all line placemarks, then footer; each
        // call starts a new builder, so the document is written once per call.
        builder = new LineBuilder();
        writeHeader();
        for (PlacemarkModel p : placemarks) {
            builder.append(p.toString());
        }

        for (LinePlacemarkModel l : placelines) {
            builder.append(l.toString());
        }
        writeFooter();
        return builder.toString();
    }
}
