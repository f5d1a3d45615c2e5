/*
 * Bundles child map layers into one layer, held in a copy-on-write list that other threads may
 * change while the group draws or handles input. draw and onDestroy pass the call to each child in
 * list order, so later children paint over earlier ones. Taps and long presses go through the
 * children from last to first and stop at the first child that consumes the event.
 */
package ibc.mobile.aispilot.overlay;

import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

/**
 * A group layer bundles several layers into one.
 */
public class SafeGroupLayer extends Layer {
	/**
	 * Callers change the group by editing this public list; each for-each loop below walks a
	 * snapshot, so a concurrent change never breaks a loop already running.
	 */
	public final CopyOnWriteArrayList<Layer> layers = new CopyOnWriteArrayList<Layer>();

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		for (Layer layer : this.layers) {
			layer.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
	}

	@Override
	public void onDestroy() {
		for (Layer layer : this.layers) {
			layer.onDestroy();
		}
	}

	@Override
	public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
		// Going from last to first gives the topmost child, which was drawn last, the first chance
		// to handle the press.
		for (int index = this.layers.size() - 1; index >= 0; --index) {
			Layer layer = this.layers.get(index);
			if (layer.onLongPress(tapLatLong, layerXY, tapXY)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		for (int index = this.layers.size() - 1; index >= 0; --index) {
			Layer layer = this.layers.get(index);
			if (layer.onTap(tapLatLong, layerXY, tapXY)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setDisplayModel(DisplayModel displayModel) {
		// The group and all its children receive the new display model under the same lock on the
		// group.
		synchronized (this) {
			super.setDisplayModel(displayModel);
			for (Layer layer : this.layers) {
				layer.setDisplayModel(displayModel);
			}
		}
	}
}
