/*
 * Reuses SeekBar's horizontal layout and drawing by swapping width and height wherever the base
 * class sees them, in measuring, sizing and drawing, and by turning the canvas a quarter turn.
 * Touch handling is replaced so that progress follows the vertical position of the touch.
 */
package com.evsania.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: measured, drawn and touched vertically, with 0 at the bottom.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because SeekBar gives no getter for its listener, and onTouchEvent must call it
     * itself when tracking starts and stops.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays out its track along its width, so it is given the height as the
        // width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90° turn the horizontal drawing lies above the view. Shifting it by the
        // height brings it back, with the track's start at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or not yet sized bar ignores touches; a height of 0 would make the fraction
        // below meaningless.
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point sets the progress too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top edge is the maximum and the bottom edge 0.
                float fraction = 1 - event.getY() / getHeight();
                // With a height of 200 and a touch at y = 50, the fraction is 0.75, and a max of
                // 100 gives progress 75. Touches beyond either edge are clamped to 0 or to the
                // maximum.
                setProgress(Math.round(getMax() * Math.max(0, Math.min(1, fraction))));
                // The thumb is placed from the view's width, so the swapped size is given again.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;

            // A cancelled gesture ends tracking without moving the progress.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }
}
