package uk.co.ixbelix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that sizes the video by scale type: "stretch" fills the space it is given, "fit"
 * fills as much of it as the video's aspect ratio allows, and anything else ("default") shows the
 * video at its own size, no larger than the space.
 */
public class ScaledVideoView extends VideoView {
    private int _videoWidth;
    private int _videoHeight;
    private String _scaleType = "default";

    public ScaledVideoView(Context context) {
        super(context);
    }

    public ScaledVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeVideoSize(int width, int height) {
        _videoWidth = width;
        _videoHeight = height;
        requestLayout();
    }

    public void setScaleType(String scaleType) {
        _scaleType = scaleType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (_videoWidth <= 0 || _videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = _videoWidth;
        int height = _videoHeight;
        if (_scaleType.equalsIgnoreCase("stretch")) {
            width = maxWidth;
            height = maxHeight;
        } else if (_scaleType.equalsIgnoreCase("fit")) {
            // The side that reaches the space's edge first sets the scale.
            if ((long) _videoWidth * maxHeight > (long) _videoHeight * maxWidth) {
                width = maxWidth;
                height = (int) ((long) _videoHeight * maxWidth / _videoWidth);
            } else {
                height = maxHeight;
                width = (int) ((long) _videoWidth * maxHeight / _videoHeight);
            }
        } else {
            width = Math.min(width, maxWidth);
            height = Math.min(height, maxHeight);
        }
        setMeasuredDimension(width, height);
    }
}
