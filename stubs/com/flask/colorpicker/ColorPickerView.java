/*
 * Stand-in for the colorpicker library (not served): a grid of `density` hues by a few shades,
 * under a row of greys from white to black, in which a tap selects a colour.
 */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * Only FLOWER exists in this stub, while the library also offers CIRCLE.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }

    /** Saturation and value of each row of the grid; row 0 holds the greys. */
    private static final float[][] SHADES = {{0f, 1f}, {0.4f, 1f}, {1f, 1f}, {1f, 0.5f}};
    private final Paint paint = new Paint();
    private final int density;
    private final OnColorSelectedListener listener;
    private int selectedColor;

    public ColorPickerView(Context context, int density, int initialColor, OnColorSelectedListener listener) {
        super(context);
        this.density = density;
        this.selectedColor = initialColor;
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private int colorAt(int column, int row) {
        if (row == 0) return Color.HSVToColor(new float[]{0f, 0f, 1f - column / (density - 1f)});
        return Color.HSVToColor(new float[]{column * 360f / density, SHADES[row][0], SHADES[row][1]});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width / density * SHADES.length);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cellSize = (float) getWidth() / density;
            int column = Math.min(density - 1, (int) (event.getX() / cellSize));
            int row = Math.min(SHADES.length - 1, (int) (event.getY() / cellSize));
            selectedColor = colorAt(column, row);
            if (listener != null) listener.onColorSelected(selectedColor);
            invalidate();
        }
        return true;
    }

    /**
     * The library draws a wheel of colour dots; this stub paints square cells and marks the
     * selected one with an inverted-colour border.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = (float) getWidth() / density;
        for (int row = 0; row < SHADES.length; row++) {
            for (int column = 0; column < density; column++) {
                int color = colorAt(column, row);
                float left = column * cellSize;
                float top = row * cellSize;
                paint.setColor(color == selectedColor ? color ^ 0x00FFFFFF : color);
                canvas.drawRect(left, top, left + cellSize, top + cellSize, paint);
                if (color == selectedColor) {
                    paint.setColor(color);
                    canvas.drawRect(left + 4, top + 4, left + cellSize - 4, top + cellSize - 4, paint);
                }
            }
        }
    }
}
