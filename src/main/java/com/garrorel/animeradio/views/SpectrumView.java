/*
 * Draws a live bar spectrum of a BASS audio stream and doubles as a touch seek bar. Each frame,
 * onDraw pulls 2048 FFT magnitudes for the stream set by setHandle, takes the loudest bin around
 * each of 30 log-spaced frequencies, and draws that bar plus a falling peak cap. While
 * startConnecting is active, the bars are replaced by a bouncing "connecting" bar. While a finger
 * is down, they are replaced by a ramp up to the touched position. Touch positions go to the
 * listener, and onDraw keeps requesting redraws until isStopped is set.
 */
package com.garrorel.animeradio.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SpectrumView extends View {
    int handle; // stream handle
    private int width, height, bands = 30;

    /**
     * frameTime is the wall-clock time of the previous frame. animTime accumulates milliseconds
     * toward the next step of the connecting animation.
     */
    long animTime, frameTime;
    int animDir = 1;
    int bufferingPosition;

    int barsColor, peaksColor, barsAlpha;
    Paint barsPaint;
    Paint textPaint;
    Paint peaksPaint;

    ByteBuffer bbuf;
    int bufferSize;
    float[] fft;

    private boolean isStopped = false;
    private boolean inTouch = false;
    private OnSeekChangeListener onSeekChangeListener = null;
    private float lastSeekValue = 0;
    /**
     * Per-bar peak-cap heights in pixels, plus the speed each cap is currently falling at. Both
     * arrays are sized from bands at construction, so bands must not grow afterwards.
     */
    int[] barsPeaks = new int[bands];
    float[] barsPeaksSpeeds = new float[bands];
    /**
     * -1 means the connecting animation is off; otherwise it is the index of the highlighted bar.
     */
    private int connectingAnimPos = -1;


    /**
     * Exponent runs from 5 to 14 over bars 0..29, so bar 0 is 2^5 = 32 Hz, bar 10 is about 2^8.1 ≈
     * 275 Hz and bar 29 is 2^14 = 16384 Hz.
     */
    private int getBand(int n) { // returns the frequency shown by bar n
        return (int) (Math.pow(2, (n * ((9.0f) / 29.0f) + 5)));
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpectrumView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);

    }

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        barsColor = getResources().getColor(R.color.colorAccent);

        peaksColor = getResources().getColor(R.color.colorAccent);

        bufferSize = 2048;
        // Holds one FFT frame of 2048 floats at 4 bytes each, matching fft.length.
        bbuf = ByteBuffer.allocateDirect(bufferSize * 4);
        bbuf.order(null);
        fft = new float[bufferSize];

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(30);

        barsPaint = new Paint();
        barsPaint.setColor(barsColor);
        barsAlpha = 80;

        peaksPaint = new Paint();
        peaksPaint.setColor(peaksColor);
        peaksPaint.setAlpha(100);

        isStopped = false;
        postInvalidate();
    }

    public void setBarsColor(int barsColor) {
        this.barsColor = barsColor;
        this.barsPaint.setColor(barsColor);
        this.barsAlpha = 200;
    }

    public void setPeaksColor(int peaksColor) {
        this.peaksColor = peaksColor;
        this.peaksPaint.setColor(peaksColor);
        this.peaksPaint.setAlpha(255);
    }

    private void drawEQSettings() {
    }

    public void setHandle(int handle) {
        this.handle = handle;
        // A new stream ends any connecting animation.
        connectingAnimPos = -1;
        postInvalidate();
    }

    public void setBuffering(int value) {
    }

    public void startConnecting() {
        if (connectingAnimPos == -1)
            connectingAnimPos = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // BASS_DATA_FFT4096 yields 2048 magnitude bins. On failure (-1) the bins are zeroed, so
        // the bars fall to nothing instead of repeating stale data.
        if (BASS.BASS_ChannelGetData(handle, bbuf, BASS.BASS_DATA_FFT4096) != -1) {
            bbuf.asFloatBuffer().get(fft);
        } else {
            Arrays.fill(fft, 0);
        }

        int startAt = -1;

        int lastValue = 0;

        // Maps the 0.01..1 touch fraction onto a bar index, e.g. 0.5 × 29 = 14.5, which rounds to
        // 15.
        if (inTouch) startAt = Math.round(lastSeekValue * (bands - 1));

        // Integer bar width, e.g. 1080 px / 30 = 36. Each bar is drawn at 90% of this to leave a
        // gap.
        int barWidth = (int) (width / (float) bands);
        long dt = System.currentTimeMillis() - frameTime;

        if (connectingAnimPos != -1) {
            // Steps the highlight one bar about every 25 ms and reverses direction at either end,
            // giving a back-and-forth sweep.
            if (animTime + dt > 25) {
                animTime = 0;
                connectingAnimPos += animDir;
                if (connectingAnimPos > bands) {
                    connectingAnimPos = bands - 1;
                    animDir = -1;
                }
                if (connectingAnimPos < 0) {
                    connectingAnimPos = 0;
                    animDir = 1;
                }
            } else
                animTime += dt;
        }
        for (int a = 0; a < bands; a++) {
            // Converts the frequency to a bin index, assuming 48 kHz: for 275 Hz, 4096 × 275 /
            // 48000 ≈ 23.
            int spos = getFreqIdx(4096, getBand(a), 48000);
            // Window width in bins grows with frequency: 275 / 64 = 4, so bins 21..25 are scanned;
            // 16384 / 64 = 256 spans bins 1270..1526. Below 3 bins, only the centre bin is used.
            int endpos = getBand(a) / (64);
            float peak = 0;

            if (endpos > 2) {
                int b0 = -endpos / 2;
                while (b0 <= endpos / 2) {
                    if (peak < fft[spos + b0]) peak = fft[spos + b0];
                    b0++;
                }
            } else {
                peak = fft[spos];
            }

            // The square root compresses the dynamic range. With height 200 and peak 0.04: 0.2 × 3
            // × 100 = 60 px, clamped to the view height.
            lastValue = (int) (Math.sqrt(peak) * 3 * (height / 2));

            if (lastValue > height) lastValue = height;

            barsPaint.setAlpha(barsAlpha);

            if (connectingAnimPos != -1) {
                if (a == connectingAnimPos) {
                    lastValue = height * 1 / 2;
                    barsPaint.setAlpha(barsAlpha);
                } else {
                    // Non-highlighted bars show their decaying cap, fading in alpha as the cap
                    // drops.
                    barsPaint.setAlpha((int) (barsAlpha * (barsPeaks[a] / (float) height)));
                    lastValue = barsPeaks[a];
                }
            }

            if (inTouch) {
                if (a <= startAt) {
                    // Draws a rising ramp: bar a gets a/30 of the height up to the touched bar,
                    // and nothing after it.
                    lastValue = (int) (height * (a / (float) bands));
                } else lastValue = 0;
            }

            canvas.drawRect(a * barWidth, height - lastValue, a * barWidth + barWidth * 0.9f, height,
                    barsPaint);

            // A bar reaching 95% of the height gets its top part, above the 5% line, overpainted
            // in the peak colour.
            if (lastValue >= height * 0.95f)
                canvas.drawRect(a * barWidth, height - lastValue, a * barWidth + barWidth * 0.9f,
                        height * 0.05f, peaksPaint);

            // A new high resets the cap's fall speed. Otherwise a cap 1% of the height tall is
            // drawn at the held peak, in the peak colour only near the top.
            if (lastValue > barsPeaks[a]) {
                barsPeaks[a] = lastValue;
                barsPeaksSpeeds[a] = 0;
            } else {
                if (barsPeaks[a] >= height * 0.95f)
                    canvas.drawRect(a * barWidth, height - barsPeaks[a], a * barWidth + barWidth * 0.9f, height - barsPeaks[a] + height * 0.01f, peaksPaint);
                else
                    canvas.drawRect(a * barWidth, height - barsPeaks[a], a * barWidth + barWidth * 0.9f, height - barsPeaks[a] + height * 0.01f, barsPaint);
            }

            // Fall speed grows by elapsed ms / 50 per frame (about 0.32 px per 16 ms frame), so
            // caps accelerate downward. They stop at 1% of the height.
            barsPeaksSpeeds[a] += (System.currentTimeMillis() - frameTime) / 50f;
            barsPeaks[a] = (int) Math.max(barsPeaks[a] - barsPeaksSpeeds[a], height * 0.01f);
        }

        frameTime = System.currentTimeMillis();

        if (!isStopped)
            postInvalidate();
    }

    public void stop() {
    }

    // blends two ARGB colors, mix is the weight of color1
    public static int mixTwoColors(int color1, int color2, float mix) {
        final byte ALPHA_CHANNEL = 24;
        final byte RED_CHANNEL = 16;
        final byte GREEN_CHANNEL = 8;
        final byte BLUE_CHANNEL = 0;

        final float inverseMix = 1.0f - mix;

        int a = (int) ((Color.alpha(color1) * mix) + (Color.alpha(color2) * inverseMix));
        int r = (int) ((Color.red(color1) * mix) + (Color.red(color2) * inverseMix));
        int g = (int) ((Color.green(color1) * mix) + (Color.green(color2) * inverseMix));
        int b = (int) ((Color.blue(color1) * mix) + (Color.blue(color2) * inverseMix));

        return (a & 0xFF) << ALPHA_CHANNEL |
                (r & 0xFF) << RED_CHANNEL |
                (g & 0xFF) << GREEN_CHANNEL |
                (b & 0xFF) << BLUE_CHANNEL;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    private int getFreqIdx(int total, int frequency, int sampleRate) {
        return (int) ((float) (total * frequency) / sampleRate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches are not consumed and drawing never enters the ramp mode.
        if (onSeekChangeListener == null) return false;
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        // Fraction of the view width, clamped to 0.01..1 so the ramp always covers at least bar 0.
        lastSeekValue = Math.min(1, Math.max(0.01f, event.getX() / getWidth()));

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Setting inTouch switches onDraw to the ramp. Move reports progress, and up or
                // cancel leave the ramp and report the final value.
                inTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                onSeekChangeListener.onSeekChanged(this, lastSeekValue);
                break;
            case MotionEvent.ACTION_UP:
                inTouch = false;
                onSeekChangeListener.onSeekComplete(this, lastSeekValue);
                break;
            case MotionEvent.ACTION_CANCEL:
                inTouch = false;
                onSeekChangeListener.onSeekComplete(this, lastSeekValue);
                break;
        }

        invalidate();
        return true;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener onSeekChangeListener) {
        this.onSeekChangeListener = onSeekChangeListener;
    }
}
