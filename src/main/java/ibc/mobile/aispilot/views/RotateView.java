package ibc.mobile.aispilot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.mapsforge.map.android.view.MapView;

/**
 * Holds the map view and turns it by -heading about the centre (head-up display). The child is
 * sized so that the part the map draws (its frame buffer's overdraw factor of its size) spans the
 * diagonal, and the turned map still fills the view; touches are turned back before the child
 * gets them.
 */
public class RotateView extends ViewGroup {

    private float heading = 0;
    private final Matrix matrix = new Matrix();

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        double drawn = getChildCount() > 0 && getChildAt(0) instanceof MapView
                ? ((MapView) getChildAt(0)).getModel().frameBufferModel.getOverdrawFactor() : 1;
        // one pixel more, as the frame buffer's size is rounded down
        int diagonal = (int) Math.ceil((Math.hypot(width, height) + 1) / drawn);
        int childSpec = MeasureSpec.makeMeasureSpec(diagonal, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childSpec, childSpec);
        setMeasuredDimension(width, height);
    }

    // The child is centred, so it overlaps every side by the same amount.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (r - l - child.getMeasuredWidth()) / 2;
            int top = (b - t - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-heading, getWidth() * 0.5f, getHeight() * 0.5f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    // A point shown at p belongs to the map point p turned by +heading.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        matrix.setRotate(heading, getWidth() * 0.5f, getHeight() * 0.5f);
        MotionEvent event = MotionEvent.obtain(ev);
        event.transform(matrix);
        boolean handled = super.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }
}
