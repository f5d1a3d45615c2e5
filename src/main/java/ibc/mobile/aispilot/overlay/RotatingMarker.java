/*
 * Draws a marker bitmap turned by a stored angle. draw converts the marker's lat/long to pixel
 * coordinates at the current zoom and centres the bitmap on that point plus the offsets. It
 * returns early when the bitmap's box misses the canvas. Otherwise it rotates the underlying
 * Android canvas around the bitmap centre for this one bitmap only. draw and setRotation both lock
 * the marker, so an angle set from another thread is applied whole at the next draw.
 */
package ibc.mobile.aispilot.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class RotatingMarker extends Marker {

	/**
	 * Angle in degrees, passed unchanged to Android's Canvas.rotate; with the screen y axis
	 * pointing down, positive values turn the bitmap clockwise.
	 */
	private float rotation= 0;
	public RotatingMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset,
			int verticalOffset,float rotation) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.rotation= rotation;
		
	}

	
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, Point topLeftPoint) {
		 try {
	        if (getLatLong() != null && getBitmap() != null) {
	            // The map size is the tile size times two to the power of the zoom; for example,
	            // 256-pixel tiles at zoom 10 give 262144 pixels.
	            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
	            // Subtracting half the width centres the bitmap on the position, using integer
	            // division; a 33-pixel bitmap starts 16 pixels to the left before the horizontal
	            // offset is added.
	            double pointX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize)
	                - topLeftPoint.x - getBitmap().getWidth() / 2 + getHorizontalOffset();
	            double pointY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize)
	                - topLeftPoint.y - getBitmap().getHeight() / 2 + getVerticalOffset();
	            Rectangle rectangle = new Rectangle((int) pointX, (int) pointY, (int) pointX + getBitmap().getWidth(),
	                (int) pointY + getBitmap().getHeight());
	            Rectangle rect2 = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
	            
	            // The visibility test uses the upright bitmap box, before any rotation is applied.
	            boolean fullRect =rect2.intersects(rectangle);
	            if (!fullRect) {
	                // marker lies completely outside the visible canvas
	                return;
	                
	            }
	            // The rotation is applied to the Android canvas behind the mapsforge canvas, so it
	            // affects the drawBitmap call below.
	            android.graphics.Canvas c= AndroidGraphicFactory.getCanvas(canvas);
	            // Saving here and restoring after drawing limits the rotation to this bitmap;
	            // without the restore, every layer drawn later on the same canvas would be rotated
	            // too.
	            c.save();
	            // rotate around the centre of the bitmap
	            c.rotate(rotation, (int)pointX + getBitmap().getWidth()/2, (int)pointY +getBitmap().getHeight()/2);	          	           
	            canvas.drawBitmap(getBitmap(), (int) pointX, (int) pointY);
	            
	            c.restore();
	        }
	    } catch (Exception e) {
	        // Exceptions are printed and swallowed, so a failing marker never propagates an error
	        // out of draw.
	        e.printStackTrace();
	    }
		
	}


	public synchronized void setRotation(float rotation) {
		this.rotation = rotation;
	}

}
