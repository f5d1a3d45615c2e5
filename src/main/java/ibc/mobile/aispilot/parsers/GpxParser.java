/*
 * Reads a GPX file in one pass through an XmlPullParser. rte elements go to routes, trk elements
 * to tracks and wpt elements to waypoints. The open route and the open point decide where a
 * closing name or time is stored, and a text buffer collects an element's text between tags. Call
 * parse before the getters. The lists keep whatever was read if parse fails part way, and a second
 * parse call appends to them.
 */
package ibc.mobile.aispilot.parsers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a GPX file: routes (rte/rtept), tracks (trk/trkseg/trkpt, all segments of a track in one list)
 * and waypoints (wpt).
 */
public class GpxParser {

    /**
     * Groups 1 to 6 hold the date and time fields, and any fraction of a second is skipped. Group
     * 7 is the zone (Z or an offset), 8 the offset's sign, and 9 and 10 its hours and minutes. The
     * colon is optional, so +0200 and +02:00 both match.
     */
    private static final Pattern ISO_TIME = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.\\d+)?(Z|([+-])(\\d\\d):?(\\d\\d))?");

    private final String path;
    private final List<Route> routes = new ArrayList<Route>();
    private final List<Route> tracks = new ArrayList<Route>();
    private final List<GpxRoutePoint> wayPoints = new ArrayList<GpxRoutePoint>();

    /** A named rte or trk with its points and the times of its first and last timed points. */
    public static class Route {
        String name = "";
        long firstPointTime;
        long lastPointTime;
        final List<GpxRoutePoint> points = new ArrayList<GpxRoutePoint>();

        public String getName() {
            return name;
        }

        /** Epoch seconds, 0 when no point has a time. */
        public long getFirstPointTime() {
            return firstPointTime;
        }

        /** Epoch seconds, 0 when no point has a time. */
        public long getLastPointTime() {
            return lastPointTime;
        }

        public List<GpxRoutePoint> getPoints() {
            return points;
        }
    }

    public GpxParser(String path) {
        this.path = path;
    }

    /** Returns false (and prints the cause) when the file cannot be read or is not well-formed XML. */
    public boolean parse() {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so a prefixed trkpt still
            // matches "trkpt".
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(in, null);
            Route route = null;
            GpxRoutePoint point = null;
            StringBuilder text = new StringBuilder();
            // The loop also sees START_DOCUMENT. getName is null for text events, which the
            // "literal".equals checks accept.
            for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
                String tag = xp.getName();
                if (ev == XmlPullParser.START_TAG) {
                    // The buffer is reset at every start tag, so a name or time holds only its own
                    // text, not earlier whitespace or text.
                    text.setLength(0);
                    if ("rte".equals(tag) || "trk".equals(tag)) {
                        route = new Route();
                        ("rte".equals(tag) ? routes : tracks).add(route);
                    } else if ("rtept".equals(tag) || "trkpt".equals(tag) || "wpt".equals(tag)) {
                        // A point missing lat or lon makes parseDouble throw, which ends the whole
                        // parse with false.
                        point = new GpxRoutePoint(Double.parseDouble(xp.getAttributeValue(null, "lat")),
                                Double.parseDouble(xp.getAttributeValue(null, "lon")));
                        if ("wpt".equals(tag)) {
                            wayPoints.add(point);
                        } else if (route != null) {
                            route.points.add(point);
                        }
                    }
                } else if (ev == XmlPullParser.TEXT) {
                    text.append(xp.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    if ("name".equals(tag)) {
                        // Inside a point, the name belongs to the point (waypoints included). Only
                        // a name outside any point names the route, and a name outside both is
                        // ignored.
                        if (point != null) {
                            point.name = text.toString().trim();
                        } else if (route != null) {
                            route.name = text.toString().trim();
                        }
                    } else if ("time".equals(tag) && point != null && route != null) {
                        long t = parseTime(text.toString());
                        if (route.firstPointTime == 0) {
                            route.firstPointTime = t;
                        }
                        route.lastPointTime = t;
                    } else if ("rtept".equals(tag) || "trkpt".equals(tag) || "wpt".equals(tag)) {
                        point = null;
                    } else if ("rte".equals(tag) || "trk".equals(tag)) {
                        route = null;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed in both the success and the failure case.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** ISO-8601 date-time (GPX time, UTC unless an offset is given) to epoch seconds. */
    static long parseTime(String s) {
        Matcher m = ISO_TIME.matcher(s.trim());
        // find searches anywhere in the trimmed text. Text with no match gives 0, which Route
        // reads as "no time".
        if (!m.find()) {
            return 0;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops the current time, including milliseconds, so the result is whole seconds.
        c.clear();
        // Calendar months start at 0, hence the -1.
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long seconds = c.getTimeInMillis() / 1000L;
        if (m.group(8) != null) {
            long offset = Integer.parseInt(m.group(9)) * 3600L + Integer.parseInt(m.group(10)) * 60L;
            // A local time is turned into UTC. For 12:00:00+02:00 the offset is 7200, which is
            // subtracted to give 10:00 UTC; for -05:30 the offset is 19800, which is added.
            seconds -= "+".equals(m.group(8)) ? offset : -offset;
        }
        return seconds;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Route> getTracks() {
        return tracks;
    }

    public List<GpxRoutePoint> getWayPoints() {
        return wayPoints;
    }
}
