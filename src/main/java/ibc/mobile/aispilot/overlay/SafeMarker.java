/*
 * A map marker that draws its bitmap centred on its position and can carry one identifier: an id,
 * an MMSI or a text token, depending on which constructor built it. draw returns without drawing
 * when the position or bitmap is null. It also skips drawing when the bitmap lies entirely outside
 * the canvas. Any exception thrown while drawing is caught and ignored, so a marker never fails
 * the layer's drawing pass.
 */
package ibc.mobile.aispilot.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.overlay.Marker;

public class SafeMarker extends Marker {
	
	/**
	 * Each constructor sets at most one of these three fields; the others stay null.
	 */
	private Integer id = null;
	private Integer mmsi = null;
	private String token = null;

	public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset,
			int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
	}
	
	public SafeMarker(Integer id, LatLong latLong, Bitmap bitmap, 
			int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.id = id;
	}
	
	/**
	 * Call this only on markers built with the id constructor; if id is null, unboxing it into the
	 * int return value throws a NullPointerException.
	 */
	public  int getId() {
		return id;
	}
	
	/**
	 * The int MMSI is boxed into the Integer field; getMmsi has the same null rule as getId for
	 * markers built by the other constructors.
	 */
	public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset,
			int verticalOffset, int mmsi) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.mmsi = mmsi;
	}
	
	public  int getMmsi() {
		return mmsi;
	}
	
	public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset,
			int verticalOffset, String token) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.token = token;
	}
	
	public  String getToken() {
		return token;
	}
	

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, Point topLeftPoint) {
       
	        try {
	        	
	        	if(getLatLong()== null || getBitmap()== null){
		        	return ;
		        }
	        	
	            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
	            // For example, with a projected x of 1000, a top-left x of 900 and a 20-pixel-wide
	            // bitmap, pointX is 1000 - 900 - 10 = 90 before the horizontal offset is added.
	            double pointX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize)
	                - topLeftPoint.x - getBitmap().getWidth() / 2 + getHorizontalOffset();
	            double pointY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize)
	                - topLeftPoint.y - getBitmap().getHeight() / 2 + getVerticalOffset();
	            Rectangle r1 = new Rectangle((int) pointX, (int) pointY, (int) pointX + getBitmap().getWidth(),
	                (int) pointY + getBitmap().getHeight());
	            // The canvas spans from (0,0) to its width and height; a bitmap box that does not
	            // overlap this rectangle cannot be seen.
	            boolean fullRect =new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()).intersects(r1);
	            if (!fullRect) {
	            	// The exception is caught just below, so throwing it ends draw without
	            	// drawing, the same as an early return.
	            	throw new Exception("CANVAS NOT INTERSECT");
	            }
	          
	            canvas.drawBitmap(getBitmap(), (int) pointX, (int) pointY);
	           
	        } catch (Exception e) {
	        	// markers outside the visible canvas are silently skipped
	        }
		
	}

}
