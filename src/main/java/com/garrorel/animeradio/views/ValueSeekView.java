/*
 * Horizontal slider that shows an integer value in a label pill riding on the end of its fill.
 * Touch drags convert x into a 0..1 fraction and report value changes, and setPosition/addValue
 * move it from code. seekPosition holds the target fraction. drawSeekPosition is the eased
 * fraction actually drawn; onDraw moves it toward the target each frame and keeps redrawing until
 * the gap is negligible.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.garrorel.utils.AppUtils;

public class ValueSeekView extends View {
    private float width, height;
    private OnSeekListener onSeekListener = null;
    private TextValueChanger textValueChanger = null;
    private float lastSeekValue = 0f;
    private float seekPosition = 0;
    private float drawSeekPosition = 0;
    /**
     * Pixel sizes converted from dp: pill corner radius, track thickness and horizontal padding at
     * each end.
     */
    private float radius = AppUtils.dpToPx(7);
    private float lineHeight = AppUtils.dpToPx(2);
    private float touchZone = AppUtils.dpToPx(25);
    private float padding = AppUtils.dpToPx(16);

    private int barColor, textColor;
    private Paint linePaint, fillPaint, textPaint, textInfoPaint;
    private int position;
    long frameTime;
    private boolean inTouch = false;
    private boolean isStopped = false;
    private int total = 100;
    private Rect textBounds = new Rect();
    private RectF ovalBounds = new RectF();

    public ValueSeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ValueSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ValueSeekView(Context context) {
        super(context);
        init(context);
    }

    public int getPosition() {
        return position;
    }

    public void init(Context context) {
        barColor = getResources().getColor(R.color.colorAccent);
        textColor = getResources().getColor(R.color.colorPrimary);

        linePaint = new Paint();
        linePaint.setColor(0x44FFFFFF);
        linePaint.setTextSize(AppUtils.dpToPx(12));
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint();
        fillPaint.setColor(barColor);
        fillPaint.setTextSize(AppUtils.dpToPx(12));
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(AppUtils.dpToPx(15));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        textInfoPaint = new Paint();
        textInfoPaint.setColor(textColor);
        textInfoPaint.setTextSize(AppUtils.dpToPx(15));
        textInfoPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Moves a fixed share of the remaining gap per frame, dt capped at 30 ms: with a gap of 0.5
     * and dt 16 the step is 0.5 × 0.16 = 0.08. Animation is flagged stopped once the gap is under
     * 0.001.
     */
    private float getDrawSeekPosition(long dt) {
        long cappedDt = Math.min(30, dt);
        float add = (seekPosition - drawSeekPosition);
        isStopped = Math.abs(add) < 0.001f;
        return (drawSeekPosition + add * (cappedDt / 100f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long dt = System.currentTimeMillis() - frameTime;
        drawSeekPosition = getDrawSeekPosition(dt);
        drawPosition(canvas);
        frameTime = System.currentTimeMillis();

        if (!isStopped)
            postInvalidate();
    }

    private String maxWidthText(String input) {
        // Every character becomes "0", so the pill is sized by character count rather than by the
        // actual glyphs and does not jitter as digits change; one character is widened to "00".
        String out = input.replaceAll(".", "0");
        if (out.length() == 1) out = "00";
        return out;
    }

    private void drawPosition(Canvas canvas) {
        // The track spans the padded width. The fill ends at the eased fraction.
        canvas.drawRect(padding, height / 2 - lineHeight / 2, width + padding, height / 2 + lineHeight / 2, linePaint);
        canvas.drawRect(padding, height / 2 - lineHeight / 2, padding + width * drawSeekPosition, height / 2 + lineHeight / 2, fillPaint);
        String text;
        if (textValueChanger != null)
            text = textValueChanger.getText(position);
        else
            text = String.valueOf(position);

        textPaint.getTextBounds(maxWidthText(text), 0, maxWidthText(text).length(), textBounds);
        ovalBounds.set(textBounds);
        // getTextBounds is relative to the baseline with a negative top, so scaling top by 1.5
        // grows the pill upward and scaling right widens it.
        ovalBounds.right *= 1.5f;
        ovalBounds.top *= 1.5f;
        // Centres the pill on the fill end, clamped so it stays within 0..view width.
        ovalBounds.offsetTo(Math.max(0, Math.min(width + padding * 2 - ovalBounds.width(), padding + width * drawSeekPosition - ovalBounds.width() / 2))
                , height / 2 - ovalBounds.height() / 2);
        canvas.drawRoundRect(ovalBounds, radius, radius, fillPaint);
        canvas.drawText(text, ovalBounds.centerX() - textPaint.measureText(text) / 2, (height / 2) + (textBounds.height() / 2f)
                , textPaint);
    }

    private void drawInfo(Canvas canvas) {
        canvas.drawRect(padding, height / 2 - lineHeight / 2, width + padding, height / 2 + lineHeight / 2, linePaint);
        canvas.drawRect(padding, height / 2 - lineHeight / 2, padding + width * seekPosition, height / 2 + lineHeight / 2, fillPaint);
        String text;
        if (textValueChanger != null)
            text = textValueChanger.getText(position);
        else
            text = String.valueOf(position);

        textInfoPaint.getTextBounds(maxWidthText(text), 0, text.length(), textBounds);
        ovalBounds.set(textBounds);
        ovalBounds.right *= 1.5f;
        ovalBounds.top *= 1.5f;

        // Same pill but pinned to the top edge, clamped between the left padding and width, and
        // using the target rather than the eased fraction. A circle is drawn at the fill end.
        ovalBounds.offsetTo(Math.max(padding, Math.min(width - ovalBounds.width()
                , padding + width * seekPosition - ovalBounds.width() / 2)), 0);

        canvas.drawRoundRect(ovalBounds, radius, radius, fillPaint);
        canvas.drawText(text, ovalBounds.centerX() - textInfoPaint.measureText(text) / 2, ovalBounds.centerY() + (textBounds.height() / 2)
                , textInfoPaint);

        canvas.drawCircle(width * seekPosition, height / 2, radius, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // width is the usable track length, excluding padding on both sides.
        width = w - padding * 2;
        height = h;
    }

    private void checkPositionChange(float newPosition) {
        // Reports only when the value moves more than 1% of the track since the last report. It
        // jumps the drawn fill to the finger without easing, and sets position, e.g. 0.456 × 100 =
        // 45.
        if (Math.abs(lastSeekValue - newPosition) > 0.01f) {
            onSeekListener.onSeek((int) (total * newPosition));

            lastSeekValue = newPosition;
            seekPosition = newPosition;
            drawSeekPosition = newPosition;
            position = (int) (newPosition * total);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onSeekListener == null) return false;
        final float x = event.getX();
        final float y = event.getY();
        // Uses the full view width, padding included, clamped to 0.01..1.
        final float newPosition = Math.min(1, Math.max(0.01f, event.getX() / getWidth()));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the horizontal drag.
                attemptClaimDrag();
                checkPositionChange(newPosition);
                postInvalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                checkPositionChange(newPosition);
                onSeekListener.onSeekComplete((int) (total * newPosition));

                inTouch = false;
                // Resetting to 0 means the next drag reports its first position above 0.01 even if
                // it equals the last one.
                lastSeekValue = 0;
                break;
        }

        postInvalidate();
        return true;
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    public interface OnSeekListener {
        void onSeek(int newValue);

        void onSeekComplete(int newValue);
    }

    public void setTextValueChanger(TextValueChanger textValueChanger) {
        this.textValueChanger = textValueChanger;
    }

    public interface TextValueChanger {
        String getText(int value);
    }

    public void setPosition(int value) {
        setPosition(value, total);
    }

    public void setPosition(int value, int total) {
        // Clamps into 0..total, e.g. setPosition(150, 120) yields 120 and a target fraction of
        // 1.0. The drawn fill then eases toward it, and both listener callbacks fire with the
        // clamped value.
        int newVal = Math.max(0, Math.min(value, total));

        seekPosition = (float) newVal / total;
        position = newVal;
        this.total = total;

        postInvalidate();

        if (onSeekListener != null) {
            onSeekListener.onSeek(newVal);
            onSeekListener.onSeekComplete(newVal);
        }
    }

    public void addValue(int add) {
        // Steps relative to the current value, reusing the stored total.
        setPosition(position + add);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
    }
}
