/*
 * Stand-in for the crystalrangeseekbar library (not served): a small seek bar from 0 to 100 that
 * reports every move of its thumb.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {
    private static final float MAX_VALUE = 100f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float startValue;
    private float value;
    private OnSeekbarChangeListener listener;

    /**
     * Attributes go only to View here; the library also reads its own, such as min and max values,
     * while this stub always runs from 0 to 100.
     */
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrystalSeekbar setMinStartValue(float startValue) {
        this.startValue = startValue;
        return this;
    }

    /**
     * Moves the thumb to the start value.
     */
    public void apply() {
        setValue(startValue);
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    private void setValue(float newValue) {
        value = Math.max(0f, Math.min(MAX_VALUE, newValue));
        if (listener != null) listener.valueChanged(value);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float trackWidth = getWidth() - 2 * thumbRadius();
        if (trackWidth <= 0) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        setValue((event.getX() - thumbRadius()) / trackWidth * MAX_VALUE);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = thumbRadius();
        float thumbX = radius + (getWidth() - 2 * radius) * value / MAX_VALUE;
        paint.setColor(Color.GRAY);
        canvas.drawRect(radius, radius - 2, getWidth() - radius, radius + 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, radius, radius * 0.8f, paint);
    }
}
