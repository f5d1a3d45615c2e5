/*
 * Checks the navigation helpers against hand-worked cases: the NMEA parser, both called directly
 * and through its listener, the GPX parser over temporary files, great-circle distance, bearing
 * and destination, the cross-track sign, meeting and overtaking times, and the picker file
 * filters. Each test builds its own inputs. The GPX and filter tests create their files through
 * write in the shared temporary folder. The map-file check copies a bundled asset, so it needs the
 * Robolectric runner's application context.
 */
package ibc.mobile.aispilot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import ibc.mobile.aispilot.AppHost;
import ibc.mobile.aispilot.filters.FilterByFileExtension;
import ibc.mobile.aispilot.filters.FilterByFileExtensions;
import ibc.mobile.aispilot.filters.ValidMapFile;
import ibc.mobile.aispilot.parsers.GpxParser;
import ibc.mobile.aispilot.parsers.GpxRoutePoint;
import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;
import ibc.mobile.aispilot.parsers.NmeaLocationListener;
import ibc.mobile.aispilot.routing.MeetingPoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the navigation jobs rest on (issue 5): NMEA to a position, GPX reading, great-circle
 * geometry, the XTK sign, meeting / overtaking times and the file filters of the pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; newFile fails on a name
     * already used, so each name is written once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the named file in the temporary folder, writes the text as UTF-8 bytes and returns
     * the file.
     */
    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void nmeaSentencesGiveSignedPositionSpeedAndCourse() {
        NMEA nmea = new NMEA();
        final List<NMEA.GPSPosition> heard = new ArrayList<NMEA.GPSPosition>();
        nmea.addEventListener(new NmeaLocationListener() {
            public void onNmeaLocationChange(NmeaLocationEvent event) {
                heard.add((NMEA.GPSPosition) event.getSource());
            }
        });
        // As the AIS/NMEA managers do: parse a line, then dispatch its position.
        nmea.dispatchEvent(new NmeaLocationEvent(nmea.parse("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r")));
        // The listener receives the parsed position as the event source; 4807.038 N is 48 degrees
        // plus 7.038 / 60 minutes, which gives 48.1173.
        NMEA.GPSPosition p = heard.get(0);
        assertEquals(48.1173, p.lat, 1e-4);
        // 01131.000 E is 11 + 31 / 60, which gives 11.51667.
        assertEquals(11.51667, p.lon, 1e-4);
        assertEquals(22.4, p.velocity, 1e-4);
        assertEquals(84.4, p.dir, 1e-4);
        assertEquals(123519, p.time, 1e-1);

        // South and west hemispheres make the values negative: 3345.000 S gives -(33 + 45 / 60) =
        // -33.75, and 07030.000 W gives -70.5.
        p = nmea.parse("$GNGGA,101010,3345.000,S,07030.000,W,1,08,0.9,10.0,M,,M,,*79");
        assertEquals(-33.75, p.lat, 1e-4);
        assertEquals(-70.5, p.lon, 1e-4);
        // GLL carries the position first: 12311.12 W gives -(123 + 11.12 / 60) = -123.18533.
        p = nmea.parse("$GPGLL,4916.45,N,12311.12,W,225444,A*31");
        assertEquals(49.27417, p.lat, 1e-4);
        assertEquals(-123.18533, p.lon, 1e-4);
        assertEquals(-3.5, nmea.parse("$HEROT,-3.5,A*00").rot, 1e-9);
    }

    @Test
    public void gpxGivesRoutesTracksAndPointsAndRefusesBrokenXml() throws Exception {
        File gpx = write("trip.gpx", "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"36.5\" lon=\"-6.3\"><name>Buoy</name></wpt>"
                + "<rte><name>Bay</name>"
                + "<rtept lat=\"36.1\" lon=\"-5.3\"><name>A</name><time>2020-01-01T10:00:00Z</time></rtept>"
                + "<rtept lat=\"36.2\" lon=\"-5.4\"><name>B</name><time>2020-01-01T12:30:00+01:00</time></rtept>"
                + "</rte><trk><name>Log</name><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg>"
                + "<trkseg><trkpt lat=\"3\" lon=\"4\"/></trkseg></trk></gpx>");
        GpxParser parser = new GpxParser(gpx.getPath());
        assertTrue(parser.parse());
        GpxParser.Route route = parser.getRoutes().get(0);
        assertEquals("Bay", route.getName());
        // Times come back as epoch seconds; the second point's +01:00 offset makes its 12:30 equal
        // 11:30 UTC, 5400 s after the first point's 10:00 UTC.
        assertEquals(1577872800L, route.getFirstPointTime());
        assertEquals(1577878200L, route.getLastPointTime());
        GpxRoutePoint b = route.getPoints().get(1);
        assertEquals("B", b.getName());
        assertEquals(36.2, b.getLatitude(), 1e-9);
        assertEquals(-5.4, b.getLongitude(), 1e-9);
        assertEquals("Log", parser.getTracks().get(0).getName());
        // The track has two segments with one point each; a count of 2 means the points of both
        // segments are gathered into the one track.
        assertEquals(2, parser.getTracks().get(0).getPoints().size());
        assertEquals("Buoy", parser.getWayPoints().get(0).getName());

        // Truncated XML makes parse return false instead of throwing.
        assertFalse(new GpxParser(write("bad.gpx", "<gpx><rte><rtept lat=\"1\"").getPath()).parse());
    }

    @Test
    public void distanceBearingAndDestinationOnKnownPairs() {
        // One minute of latitude is one nautical mile (to 0.1%); one degree of longitude at the equator.
        assertEquals(1853.2, MapUtils.distanceBetween(36.0, -5.0, 36.0 + 1 / 60.0, -5.0), 1.0);
        // One degree on a sphere of radius 6371 km is about 111195 m, the figure the other checks
        // reuse.
        assertEquals(111195, MapUtils.distanceBetween(0, 0, 0, 1), 1.0);
        assertEquals(0, MapUtils.bearingBetween(36, -5, 37, -5), 1e-3);
        assertEquals(90, MapUtils.bearingBetween(0, 0, 0, 1), 1e-3);
        assertEquals(180, MapUtils.bearingBetween(37, -5, 36, -5), 1e-3);
        assertEquals(270, MapUtils.bearingBetween(0, 1, 0, 0), 1e-3);
        // On the sphere, the initial bearing to 1N 1W is a few thousandths of a degree off 315,
        // hence the wider tolerance.
        assertEquals(315, MapUtils.bearingBetween(0, 0, 1, -1), 0.1);
        // 0.2 degree east from 179.9 E crosses the antimeridian, so the longitude must wrap to
        // -179.9.
        LatLong d = MapUtils.getDestinationPoint(new LatLong(0, 179.9), 90, 111195 * 0.2);
        assertEquals(0, d.latitude, 1e-6);
        assertEquals(-179.9, d.longitude, 1e-4);
        // Round trip: the distance and bearing from the start to the computed destination must
        // reproduce 10 km and 45 degrees.
        d = MapUtils.getDestinationPoint(new LatLong(36, -5), 45, 10000);
        assertEquals(10000, MapUtils.distanceBetween(36, -5, d.latitude, d.longitude), 0.01);
        assertEquals(45, MapUtils.bearingBetween(36, -5, d.latitude, d.longitude), 1e-3);
    }

    @Test
    public void xtkIsPositiveLeftOfTheTrackAndNegativeRight() {
        // Leg heading north to a goal at 1N 0E; as LocationService feeds it: distance and bearing to the goal.
        double left = GeoUtils.xtk(MapUtils.distanceBetween(0, -0.01, 1, 0), 0, MapUtils.bearingBetween(0, -0.01, 1, 0));
        double right = GeoUtils.xtk(MapUtils.distanceBetween(0, 0.01, 1, 0), 0, MapUtils.bearingBetween(0, 0.01, 1, 0));
        assertEquals(1112, left, 5);
        assertEquals(-1112, right, 5);
        // A ship on the leg itself has zero XTK, whatever its distance to the goal.
        assertEquals(0, GeoUtils.xtk(50000, 0, MapUtils.bearingBetween(0, 0, 1, 0)), 1e-6);
    }

    @Test
    public void meetingAndOvertakingTimes() {
        MeetingPoint meeting = new MeetingPoint();
        // Head-on at 6 and 4 kn, the closing speed is 10 kn, so 10 NM take 1 h, and the 6 kn
        // vessel covers 6 NM in that hour.
        meeting.setParameters(MeetingPoint.MEETING, 6, 4);
        meeting.calcTimeAndDistance(10 * 1852);
        assertEquals(1.0, meeting.time, 1e-9);
        assertEquals(6 * 1852, meeting.getDistance(), 1e-6);
        MeetingPoint overtaking = new MeetingPoint();
        // Overtaking at 8 and 6 kn closes at 2 kn, so a 2 NM gap takes 1 h, and the faster vessel
        // covers 8 NM.
        overtaking.setParameters(MeetingPoint.OVERTAKING, 8, 6);
        overtaking.calcTimeAndDistance(2 * 1852);
        assertEquals(1.0, overtaking.time, 1e-9);
        assertEquals(8 * 1852, overtaking.getDistance(), 1e-6);
        assertEquals(1, overtaking.getType());
    }

    @Test
    public void fileFiltersPassFoldersAndTheirExtensionsAndValidMapFileOpensRealMaps() throws Exception {
        FilterByFileExtension maps = new FilterByFileExtension(".map");
        // The extension test ignores case, and folders pass so the picker can browse into them.
        assertTrue(maps.accept(write("Coast.MAP", "x")));
        assertFalse(maps.accept(write("notes.txt", "x")));
        assertTrue(maps.accept(tmp.newFolder("sub")));
        FilterByFileExtensions kml = new FilterByFileExtensions(new String[]{".kml", ".kmz"});
        assertTrue(kml.accept(write("a.kmz", "x")));
        assertTrue(kml.accept(write("b.kml", "x")));
        assertFalse(kml.accept(write("c.gpx", "x")));

        // The bundled map asset is copied to a real file because the filter takes a File; a text
        // file named .map is refused, and the filter's error message is then set.
        File world = tmp.newFile("world.map");
        InputStream in = AppHost.app().getAssets().open("maps/world.map");
        Files.copy(in, world.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        ValidMapFile valid = new ValidMapFile();
        assertTrue(valid.accept(world));
        assertFalse(valid.accept(write("junk.map", "not a mapsforge file")));
        assertEquals("Archivo de mapa inv\u00e1lido!", valid.getErrorMsg());
    }
}
