/*
 * Intercepts touches on a RecyclerView, records the row under each one, and feeds the touch to a
 * GestureDetector. A completed tap reports a click and consumes the event. A long press reports a
 * long click for the row recorded at the latest touch.
 */
package com.projects.twyn.yannapoche.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a tap on a RecyclerView row into onItemClick, and a long press into onItemLongClick, each
 * with the row's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;
    /**
     * These two fields are written on every intercepted touch and read later by onLongPress, which
     * the detector fires after a delay. The long press therefore uses the row under the latest
     * touch.
     */
    private RecyclerView recyclerView;
    private View child;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the lift that
                // ends a tap, which is when the click is reported.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // If the latest touch landed outside every row, no long click is reported.
                if (child != null) {
                    // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row
                    // has no adapter position, for example while it is being removed.
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        recyclerView = view;
        // Touches outside any row are not passed to the detector and are never intercepted.
        child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            // Returning true intercepts the touch, so the row views do not handle it further.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
