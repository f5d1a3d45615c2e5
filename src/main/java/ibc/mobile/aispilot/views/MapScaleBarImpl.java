package ibc.mobile.aispilot.views;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * mapsforge's default scale bar, placed at the top left corner without margins, so draw() puts it
 * at (0,0) of the canvas of its own view (MapScaleBarView) instead of over the map.
 */
public class MapScaleBarImpl extends DefaultMapScaleBar {

    public MapScaleBarImpl(MapViewPosition mapViewPosition, MapViewDimension mapViewDimension,
                           GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
        setScaleBarPosition(ScaleBarPosition.TOP_LEFT);
        setMarginHorizontal(0);
        setMarginVertical(0);
    }
}
