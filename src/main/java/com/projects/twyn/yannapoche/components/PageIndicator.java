/*
 * Draws one dot per page of the attached pager, centred across the view, and redraws whenever the
 * pager selects a page. Nothing shows until setViewPager has been called on a pager that has an
 * adapter.
 */
package com.projects.twyn.yannapoche.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.projects.twyn.yannapoche.R;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot in the accent colour. It
 * follows the pager's page changes.
 */
public class PageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before setViewPager, or while the pager has no adapter, the view stays blank instead of
        // failing.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Dot centres sit four radii apart. With a height of 16 px the radius is 4 and the step
        // 16. Six pages in a 200 px width start at (200 - 80) / 2 = 60, giving centres 60 to 140
        // around the middle at 100.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            // Only the pager's current item gets the accent colour; every other dot uses the
            // indicator colour.
            int color = i == viewPager.getCurrentItem() ? R.color.colorAccent : R.color.colorIndicator;
            paint.setColor(ContextCompat.getColor(getContext(), color));
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
