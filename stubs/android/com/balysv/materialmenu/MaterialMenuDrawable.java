/*
 * Stand-in for the material-menu library's MaterialMenuDrawable, which no registry serves: a menu
 * icon drawn as three bars (BURGER) or a left arrow (ARROW), switched by animateState.
 */
package com.balysv.materialmenu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {
    /**
     * Only two states here, where the library's enum also has X and CHECK.
     */
    public enum IconState {
        BURGER, ARROW
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IconState iconState = IconState.BURGER;

    public MaterialMenuDrawable(int color) {
        paint.setColor(color);
        paint.setStrokeWidth(4);
    }

    public void animateState(IconState state) {
        // The icon switches at once, with no animation, unlike the library, which animates the
        // bars between states.
        iconState = state;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float left = b.left + b.width() / 5f, right = b.right - b.width() / 5f, middle = b.exactCenterY();
        float gap = b.height() / 5f;
        canvas.drawLine(left, middle, right, middle, paint);
        if (iconState == IconState.BURGER) {
            canvas.drawLine(left, middle - gap, right, middle - gap, paint);
            canvas.drawLine(left, middle + gap, right, middle + gap, paint);
        } else {
            canvas.drawLine(left, middle, left + gap, middle - gap, paint);
            canvas.drawLine(left, middle, left + gap, middle + gap, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return 48;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
