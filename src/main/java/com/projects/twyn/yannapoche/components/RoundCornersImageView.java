/*
 * Clips the image to a rectangle with 12 dp corners. The rectangle is rebuilt from the view's
 * current size on each draw, before the picture is painted.
 */
package com.projects.twyn.yannapoche.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView whose picture is clipped to round corners.
 */
public class RoundCornersImageView extends AppCompatImageView {
    private static final float RADIUS_DP = 12;

    private final Path path = new Path();
    private final RectF bounds = new RectF();

    public RoundCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Converts dp to pixels for the screen: at density 2 the corners get a 24 px radius.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip is set before super.onDraw, so the picture is painted only inside the rounded
        // path.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
