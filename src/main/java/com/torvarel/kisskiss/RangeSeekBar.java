/*
 * A custom view that draws a grey track with a coloured segment between two round thumbs, and lets
 * a touch drag the thumb nearest the finger. normalize and valueOf convert between bound-typed
 * values and fractions. normalizedToScreen and screenToNormalized convert between fractions and x
 * pixels inside the padding, inset by one thumb radius. onTouchEvent picks a thumb on down,
 * trackTouch moves and clamps it on each event, and the listener hears either every step or only
 * the release.
 */
package com.torvarel.kisskiss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvarel.kisskiss.session.DensityUtils;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. Values are
 * kept as fractions of the absolute range, from 0 to 1, and handed out in the type of the bounds.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Both values arrive in the bounds' type, as valueOf builds them.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

        /**
         * Called once per finished or cancelled drag, after any onValuesChanged.
         */
        void onValuesChangeEnd(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A radius of 12 dp in pixels. It also sets the stroke width, the inset at both ends of the
     * track and the measured size.
     */
    private final float thumbRadius;
    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * trackTouch and the setters keep 0 <= normalizedMin <= normalizedMax <= 1.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * The thumb being dragged: 1 the minimum, 2 the maximum, 0 none.
     */
    private int draggedThumb = 0;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * absoluteMin and absoluteMax must differ, because normalize divides by their difference. The
     * thumbs start at both ends.
     */
    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        thumbRadius = DensityUtils.dpToPx(12, context);
    }

    /**
     * For layouts: the range is 0 to 100.
     */
    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // T is erased, so these casts always succeed, and a bar built from a layout holds Integer
        // bounds and hands out Integers.
        absoluteMin = (T) Integer.valueOf(0);
        absoluteMax = (T) Integer.valueOf(100);
        thumbRadius = DensityUtils.dpToPx(12, context);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * With true the listener hears onValuesChanged on every drag step, otherwise only when the
     * drag ends.
     */
    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Does not notify the listener. The minimum never passes the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // Clamping to normalizedMax pins a minimum set above the current maximum, so set the
        // maximum first when raising both. Example: with bounds 18 to 60 and the maximum at 30,
        // setSelectedMinValue(40) normalizes to 22/42, about 0.52. That is clamped to 12/42, about
        // 0.29, which is 30.
        normalizedMin = Math.max(0d, Math.min(normalize(value), normalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Mirrors the minimum setter: a value below the selected minimum is raised to it, and one
        // above the absolute maximum is cut to 1.
        normalizedMax = Math.min(1d, Math.max(normalize(value), normalizedMin));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for twenty thumb radii across and one thumb diameter high, plus padding, and
        // resolveSize lets the parent's spec override this. With a 36-pixel radius and no padding
        // that is 720 by 72.
        int width = (int) (thumbRadius * 20) + getPaddingLeft() + getPaddingRight();
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);

        // The full track is drawn grey first, so the coloured selected segment covers it.
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(normalizedToScreen(0d), centerY, normalizedToScreen(1d), centerY, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);

        // Each thumb is a primary-coloured disc with a white centre of half the radius, drawn
        // after the lines so it sits on top.
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(minX, centerY, thumbRadius / 2, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The nearer thumb is taken; on top of each other, the side of the touch decides.
                float minX = normalizedToScreen(normalizedMin);
                float maxX = normalizedToScreen(normalizedMax);
                // Example: with thumbs at x 100 and 300, a touch at 180 is 80 and 120 away, so the
                // minimum thumb is taken. With both thumbs at 200, a touch at 150 takes the
                // minimum and one at 250 the maximum, so stacked thumbs can be pulled apart either
                // way.
                boolean takeMin = Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX);
                draggedThumb = takeMin ? 1 : 2;
                setPressed(true);
                // Keeps a scrolling parent from taking the drag over.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch at once, so a tap away from both thumbs
                // moves the nearer one there.
                trackTouch(x);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Moves that come after a release and before the next down are ignored.
                if (draggedThumb != 0)
                    trackTouch(x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb != 0) {
                    // The release point is applied before anyone is notified, so the reported
                    // values include it, and a cancel applies its own x too.
                    trackTouch(x);
                    draggedThumb = 0;
                    setPressed(false);
                    if (listener != null) {
                        // Without per-step notification, this single onValuesChanged still hands
                        // the final values over before onValuesChangeEnd.
                        if (!notifyWhileDragging)
                            listener.onValuesChanged(this, valueOf(normalizedMin), valueOf(normalizedMax));
                        listener.onValuesChangeEnd(this, valueOf(normalizedMin), valueOf(normalizedMax));
                    }
                }
                break;
        }
        // Consumes every event, so the moves and release of a gesture that began here keep
        // arriving at this view.
        return true;
    }

    private void trackTouch(float x) {
        // Touches beyond the track give fractions below 0 or above 1. The clamps pin these to the
        // ends and keep the thumbs from crossing.
        double value = screenToNormalized(x);
        if (draggedThumb == 1)
            normalizedMin = Math.max(0d, Math.min(value, normalizedMax));
        else
            normalizedMax = Math.min(1d, Math.max(value, normalizedMin));
        invalidate();

        if (notifyWhileDragging && listener != null)
            listener.onValuesChanged(this, valueOf(normalizedMin), valueOf(normalizedMax));
    }

    /**
     * The usable track runs from one radius inside the left padding to one radius inside the
     * right, so thumbs at 0 and 1 are drawn whole. Example: with width 400, no padding and radius
     * 20, fraction 0.5 maps to 20 + 0.5 * 360 = 200.
     */
    private float normalizedToScreen(double normalized) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        return (float) (left + normalized * (right - left));
    }

    /**
     * The inverse of normalizedToScreen. In the same example, x 110 gives (110 - 20) / 360 = 0.25.
     */
    private double screenToNormalized(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        return (x - left) / (right - left);
    }

    /**
     * Example: with bounds 18 to 60, the value 39 gives (39 - 18) / 42 = 0.5.
     */
    private double normalize(T value) {
        double min = absoluteMin.doubleValue();
        return (value.doubleValue() - min) / (absoluteMax.doubleValue() - min);
    }

    /**
     * Turns a fraction of the range back into a value of the bounds' type; Integer bounds give
     * rounded Integers, any other bounds Doubles.
     */
    @SuppressWarnings("unchecked")
    private T valueOf(double normalized) {
        // Example: with bounds 18 to 60, fraction 0.5 gives 39.0, returned as Integer 39. Fraction
        // 0.51 gives 39.42, which rounds to 39.
        double value = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        if (absoluteMin instanceof Integer)
            return (T) Integer.valueOf((int) Math.round(value));
        return (T) Double.valueOf(value);
    }
}
