/*
 * Draws a line through a list of geographic points as one stroked path. The points sit in a
 * copy-on-write list returned by getLatLongs, so callers change the line by editing that list, and
 * each draw reads a snapshot of it. draw converts each point to pixels relative to the view's
 * top-left corner at the current zoom. Nothing is drawn while the list is empty or the paint is
 * null.
 */
package ibc.mobile.aispilot.overlay;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

public class SafePolyline extends Layer {
	/**
	 * When true, each draw shifts the paint's bitmap shader by the view's top-left point, so that
	 * a pattern in the stroke moves with the map.
	 */
	private final boolean keepAligned;
	private final List<LatLong> latLongs = new CopyOnWriteArrayList<LatLong>();
	private Paint paintStroke;

	private final GraphicFactory graphicFactory;
	
	/**
	 * Sets displayModel directly because draw reads its tile size; with the other constructor, the
	 * display model must be set before the first draw.
	 */
	public SafePolyline(Paint paintStroke, GraphicFactory graphicFactory, DisplayModel displayModel) {
		
		
		this(paintStroke, graphicFactory, false);
		this.displayModel = displayModel;
	

	}


	public SafePolyline(Paint paintStroke, GraphicFactory graphicFactory, boolean keepAligned) {
		super();

		this.keepAligned = keepAligned;
		this.paintStroke = paintStroke;
		this.graphicFactory = graphicFactory;
		
	}

	
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (this.latLongs.isEmpty() || this.paintStroke == null) {
			return;
		}

		Iterator<LatLong> iterator = this.latLongs.iterator();
		// The emptiness check and the iterator read the list at different times; hasNext guards
		// against the list being emptied in between.
		if (iterator.hasNext()) {
			LatLong point = iterator.next();

			long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
			float x = (float) (MercatorProjection.longitudeToPixelX(point.longitude, mapSize) - topLeftPoint.x);
			float y = (float) (MercatorProjection.latitudeToPixelY(point.latitude, mapSize) - topLeftPoint.y);

			// A single path gives one continuous stroke; with only one point, the path holds just
			// a move and no segment.
			Path path = this.graphicFactory.createPath();
			path.moveTo(x, y);

			while (iterator.hasNext()) {
				point = iterator.next();
				// Later points reuse the mapSize computed for the first point, so all points are
				// projected at the same zoom.
				x = (float) (MercatorProjection.longitudeToPixelX(point.longitude, mapSize) - topLeftPoint.x);
				y = (float) (MercatorProjection.latitudeToPixelY(point.latitude, mapSize) - topLeftPoint.y);
				path.lineTo(x, y);
			}

			if (this.keepAligned) {
				this.paintStroke.setBitmapShaderShift(topLeftPoint);
			}


			canvas.drawPath(path, this.paintStroke);
		}
	}

	/**
	 * Returns the live list, not a copy; changes appear at the next draw, and the list accepts
	 * concurrent edits.
	 */
	public List<LatLong> getLatLongs() {
		return this.latLongs;
	}

	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	public boolean isKeepAligned() {
		return this.keepAligned;
	}

	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}
}
