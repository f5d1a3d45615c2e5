/*
 * Draws a mapsforge polygon by walking its own point list. Each point is projected to pixels
 * relative to the tile's top-left corner, and the points form one closed path drawn first with the
 * stroke paint and then with the fill paint. draw is synchronized on the layer, so two calls never
 * draw it at the same time.
 */
package ibc.mobile.aispilot.overlay;

import java.util.Iterator;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.model.DisplayModel;

/**
 * The polygon twin of SafePolyline: draws a snapshot of the copy-on-write point list, so points can be
 * changed through getLatLongs while another thread draws. The outline is closed back to the first point.
 */
public class SafePolygon extends Polygon {
	/**
	 * Used by draw to create the path that this class builds itself.
	 */
	private final GraphicFactory graphicFactory;

	public SafePolygon(Paint paintFill, Paint paintStroke, GraphicFactory graphicFactory, DisplayModel displayModel) {
		super(paintFill, paintStroke, graphicFactory);
		this.graphicFactory = graphicFactory;
		// displayModel is inherited from the layer; draw needs it for the tile size.
		this.displayModel = displayModel;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		Iterator<LatLong> iterator = getLatLongs().iterator();
		// Nothing is drawn for an empty point list or when both paints are null.
		if (!iterator.hasNext() || (getPaintStroke() == null && getPaintFill() == null)) {
			return;
		}
		// Gives the map width in pixels at this zoom: with 256-pixel tiles at zoom 3 it is 256 *
		// 2^3 = 2048.
		long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
		LatLong point = iterator.next();
		float x0 = (float) (MercatorProjection.longitudeToPixelX(point.longitude, mapSize) - topLeftPoint.x);
		float y0 = (float) (MercatorProjection.latitudeToPixelY(point.latitude, mapSize) - topLeftPoint.y);
		Path path = this.graphicFactory.createPath();
		path.moveTo(x0, y0);
		while (iterator.hasNext()) {
			point = iterator.next();
			path.lineTo((float) (MercatorProjection.longitudeToPixelX(point.longitude, mapSize) - topLeftPoint.x),
					(float) (MercatorProjection.latitudeToPixelY(point.latitude, mapSize) - topLeftPoint.y));
		}
		// Closes the outline back to the first point; a one-point list gives a path of zero
		// length.
		path.lineTo(x0, y0);

		// The stroke is drawn before the fill, so the fill paints over the inner side of the
		// outline.
		for (Paint paint : new Paint[] {getPaintStroke(), getPaintFill()}) {
			if (paint != null) {
				if (isKeepAligned()) {
					// Shifts a bitmap shader by the tile origin so a fill pattern lines up across
					// neighbouring tiles.
					paint.setBitmapShaderShift(topLeftPoint);
				}
				canvas.drawPath(path, paint);
			}
		}
	}
}
