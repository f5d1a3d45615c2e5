/*
 * View that draws a MapScaleBarImpl on its own canvas; as an Observer it is told when the observed
 * model changes, schedules a redraw, and onDraw hands that canvas to the bar.
 */
package ibc.mobile.aispilot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.common.Observer;

/**
 * Shows a MapScaleBarImpl. It observes the map position and redraws when it changes.
 */
public class MapScaleBarView extends View implements Observer {

    private MapScaleBarImpl mapScaleBar;

    public MapScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapScaleBar(MapScaleBarImpl mapScaleBar) {
        this.mapScaleBar = mapScaleBar;
    }

    @Override
    public void onChange() {
        // postInvalidate may be called off the UI thread, so the redraw is scheduled whichever
        // thread reports the change.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setMapScaleBar must be called before the first draw, as mapScaleBar is null until then.
        mapScaleBar.draw(AndroidGraphicFactory.createGraphicContext(canvas));
    }
}
