// Stand-in for simpleKML's Serializer: reads a KML file with Android's XmlPullParser into the model
// classes the KML import uses. Elements of other kinds are skipped (their text is ignored).
package com.ekito.simpleKML;

import android.util.Xml;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.TimePrimitive;
import com.ekito.simpleKML.model.TimeStamp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Serializer {

    public Kml read(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        return (Kml) element(parser);
    }

    /**
     * Reads the element the parser is on, up to its end tag: a model object for the elements the
     * import uses, otherwise the element's trimmed text.
     */
    private Object element(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        StringBuilder text = new StringBuilder();
        Map<String, String> texts = new HashMap<>();
        List<Feature> features = new ArrayList<>();
        List<Geometry> geometries = new ArrayList<>();
        TimePrimitive time = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String childTag = parser.getName();
                Object child = element(parser);
                if (child instanceof Feature) {
                    features.add((Feature) child);
                } else if (child instanceof Geometry) {
                    geometries.add((Geometry) child);
                } else if (child instanceof TimePrimitive) {
                    time = (TimePrimitive) child;
                } else if (child instanceof String) {
                    texts.put(childTag, (String) child);
                }
            }
        }
        switch (tag) {
            case "kml":
                return new Kml(features.isEmpty() ? null : features.get(0));
            case "Document":
                return new Document(features);
            case "Folder":
                return new Folder(features);
            case "Placemark":
                return new Placemark(texts.get("name"), texts.get("description"), time, geometries);
            case "Point":
                return new Point(coordinates(texts.get("coordinates")).get(0));
            case "LineString":
                return new LineString(new Coordinates(coordinates(texts.get("coordinates"))));
            case "TimeStamp":
                return new TimeStamp(texts.get("when"));
            default:
                return text.toString().trim();
        }
    }

    /** Reads blank separated "longitude,latitude[,altitude]" tuples. */
    private List<Coordinate> coordinates(String text) {
        List<Coordinate> list = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] values = tuple.split(",");
            // Only the longitude and latitude are kept, and any altitude value is dropped, whereas
            // simpleKML's Coordinate also holds the altitude.
            list.add(new Coordinate(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
        }
        return list;
    }
}
