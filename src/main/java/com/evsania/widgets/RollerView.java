package com.evsania.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The zoom roller: evenly spaced vertical ticks that move sideways by the steps given to setStep.
 */
public class RollerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float offset;

    public RollerView(Context context) {
        super(context);
    }

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStep(float step) {
        offset += step;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float spacing = 12 * density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1.5f * density);
        // The first tick sits where the offset leaves it within one spacing of the left edge.
        float first = (offset % spacing + spacing) % spacing;
        for (float x = first; x < getWidth(); x += spacing) {
            canvas.drawLine(x, getHeight() * 0.25f, x, getHeight() * 0.75f, paint);
        }
    }
}
