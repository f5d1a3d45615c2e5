package ibc.mobile.aispilot.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jhlabs.map.Point2D;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Geodesy on a sphere (mean earth radius, metres and degrees) and small drawing helpers for the map.
 */
public final class MapUtils {

    public static final double EARTH_RADIUS = 6371008.8;
    private static final double MERCATOR_RADIUS = 6378137.0;

    /** Great-circle (haversine) distance in metres. */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial great-circle bearing from point 1 to point 2, degrees 0-360. */
    public static float bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** The point reached from start after the given metres on the given initial bearing (degrees). */
    public static LatLong getDestinationPoint(LatLong start, double bearing, double distance) {
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double phi1 = Math.toRadians(start.latitude);
        double lambda1 = Math.toRadians(start.longitude);
        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
        return new LatLong(Math.toDegrees(phi2), (Math.toDegrees(lambda2) + 540) % 360 - 180);
    }

    /**
     * Hull outline around the reference position: stern corners, shoulders at 80% of the length and the bow tip,
     * from the distances (metres) to bow, starboard, stern and port, turned by heading (degrees).
     */
    public static List<LatLong> getBoatVertices(LatLong position, double heading, double bow, double starboard, double stern, double port) {
        double shoulder = bow - 0.2 * (bow + stern);
        // x to starboard, y ahead, in metres
        double[][] hull = {{(starboard - port) / 2, bow}, {starboard, shoulder}, {starboard, -stern},
                {-port, -stern}, {-port, shoulder}};
        List<LatLong> vertices = new ArrayList<LatLong>();
        for (double[] v : hull) {
            vertices.add(getDestinationPoint(position, heading + Math.toDegrees(Math.atan2(v[0], v[1])), Math.hypot(v[0], v[1])));
        }
        return vertices;
    }

    public static double invertCourse(double course) {
        return (course + 180) % 360;
    }

    /** Spherical (Google) Mercator, EPSG:3857, in metres: x from longitude, y from latitude. */
    public static Point2D.Double googleProjectedPoint(double lat, double lon) {
        return new Point2D.Double(MERCATOR_RADIUS * Math.toRadians(lon),
                MERCATOR_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
    }

    public static Paint createPaint(int color, float width, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(style);
        return paint;
    }

    /** The colour with its alpha multiplied by factor. */
    public static int adjustAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    /** Measures and lays out the view at its wanted size and draws it into a map bitmap. */
    public static Bitmap viewToBitmap(Context context, View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new AndroidBitmap(bitmap);
    }
}
