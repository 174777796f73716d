/*
 * Draws a 270-degree arc on a circle centred in the view. Once spin is called, the arc turns by
 * elapsed uptime rather than by a fixed step per frame. Each onDraw works out the angle from the
 * time since spin, then asks for another frame while spinning, so the wheel keeps moving as long
 * as the view is drawn. The setters change the paint or radius and invalidate to redraw.
 */
package uk.co.ixbelix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * A progress wheel: an arc of the bar colour that turns round the view's centre while spinning.
 */
public class LoaderView extends View {
    private static final int DEGREES_PER_SECOND = 270;
    private static final int ARC_LENGTH = 270;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();
    private int _circleRadius = 40;
    private boolean _spinning = false;
    private long _startTime;

    public LoaderView(Context context) {
        super(context);
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(4);
    }

    public void setBarColor(int color) {
        _barPaint.setColor(color);
        invalidate();
    }

    public void setCircleRadius(int radius) {
        _circleRadius = radius;
        invalidate();
    }

    public void setBarWidth(int width) {
        _barPaint.setStrokeWidth(width);
        invalidate();
    }

    public void spin() {
        _spinning = true;
        _startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is kept inside the view so the whole stroke shows.
        float radius = Math.min(_circleRadius,
                Math.min(getWidth(), getHeight()) / 2f - _barPaint.getStrokeWidth() / 2);
        // With the default radius 40 and stroke 4, a 100 by 60 view gets a radius of min(40, 30 -
        // 2) = 28, giving a square 56 wide centred at (50, 30).
        _bounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);
        // For example, 500 ms after spin the angle is 500 * 270 / 1000 = 135 degrees; the modulo
        // keeps it below 360, and before spin it stays 0.
        float angle = _spinning ? (SystemClock.uptimeMillis() - _startTime) * DEGREES_PER_SECOND / 1000f % 360 : 0;
        // Subtracting 90 starts the arc at twelve o'clock, since drawArc measures clockwise from
        // three o'clock.
        canvas.drawArc(_bounds, angle - 90, ARC_LENGTH, false, _barPaint);
        if (_spinning) {
            postInvalidateOnAnimation();
        }
    }
}
