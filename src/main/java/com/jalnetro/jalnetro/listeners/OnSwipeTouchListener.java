package com.jalnetro.jalnetro.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells vertical swipes apart from the raw touch deltas. The events are never consumed, so the
 * view keeps scrolling. A RecyclerView may keep ACTION_DOWN for a child, so the first event seen
 * starts the gesture.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final float SWIPE_THRESHOLD_PX = 100;

    private boolean mTracking;
    private float mStartX;
    private float mStartY;

    public OnSwipeTouchListener() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    startGesture(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    float dx = event.getX() - mStartX;
                    float dy = event.getY() - mStartY;
                    if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > SWIPE_THRESHOLD_PX) {
                        if (dy < 0) {
                            onSwipeTop();
                        } else {
                            onSwipeBottom();
                        }
                    }
                }
                mTracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
            default:
                break;
        }
        return false;
    }

    private void startGesture(MotionEvent event) {
        mTracking = true;
        mStartX = event.getX();
        mStartY = event.getY();
    }

    /** The finger moved up. */
    public void onSwipeTop() {
    }

    /** The finger moved down. */
    public void onSwipeBottom() {
    }
}
