/*
 * Draws a live spectrum analyzer of a BASS channel behind ten vertical equalizer sliders, with
 * band labels above and gain readouts below, and turns vertical drags on a slider column into
 * changes of the shared EQPreset. onDraw computes the frame delta, paints the spectrum bars with
 * falling peak markers, then the sliders and texts, and posts another invalidate while isStopped
 * is false, so the view keeps animating. Slider values live in preset.preset in the range -1 to 1
 * and are eased toward on screen through drawSeekPosition. Touch handling and loadPreset both call
 * the listener, so setEQChangeListener must come first.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrorel.animeradio.base.R;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.utils.AppUtils;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EQTuneView extends View {
    private static final String TAG = "EQTuneView";
    /**
     * Number of spectrum bars, separate from the ten EQ slider columns counted by eqBands.
     */
    private final int bands = 30;
    /**
     * EQ_BANDS is static, so it is initialized before this instance field and eqBands is 10.
     */
    private final int eqBands = EQ_BANDS.length;
    public static final int[] EQ_BANDS = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    public static final String[] EQ_BANDS_NAMES = {"32Hz", "64", "125", "250", "500", "1KHz", "2K", "4K", "8K", "16Khz"};
    /**
     * Held peak height per spectrum bar, in pixels, and how fast each one is currently falling.
     */
    float[] barsPeaks = new float[bands];
    float[] barsPeaksSpeeds = new float[bands];

    private Paint linePaint;
    private Paint fillPaint;
    /**
     * Eased on-screen slider positions, indexed by EQ band and moved toward preset.preset each
     * frame.
     */
    private float[] drawSeekPosition = new float[bands];

    private boolean isStopped = false;
    private boolean inTouch = false;
    private EQChangeListener eqChangeListener = null;
    /**
     * Last value sent to the listener; drag moves smaller than 0.01 from it are not reported.
     */
    private float lastSeekValue = 0f;
    private float seekPosition = 0f;
    private float peakSize = AppUtils.dpToPx(1);
    private float radius = AppUtils.dpToPx(7);
    private float lineSize = AppUtils.dpToPx(1);
    private float fillSize = AppUtils.dpToPx(2);

    private float touchZone = AppUtils.dpToPx(25);
    private float padding = AppUtils.dpToPx(16);
    private float textAreaSize = AppUtils.dpToPx(30);
    private ByteBuffer bbuf;
    private int bufferSize;
    public interface EQChangeListener {
        void eqChanged(EQPreset preset, boolean fromUser);
        void eqSet(EQPreset preset, boolean forUser);
    }
    /**
     * Each entry is a gain in -1..1, shown in dB after multiplying by EQConfig.EQ_GAIN_MAX.
     */
    private EQPreset preset = new EQPreset();

    public EQTuneView(Context context) {
        super(context);
        init(context);
    }

    public EQTuneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EQTuneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private int barColor;
    private int textColor;
    /** Spectrum analyze **/
    private int handle;
    private int width;
    private int height;
    private float[] fft;
    private Paint barsPaint;
    private Paint peaksPaint;
    private Paint textPaint;
    private Paint textInfoPaint;
    private Rect textBounds = new Rect();

    /**
     * Stops a scrolling parent from taking over the gesture once a drag starts here.
     */
    private void attemptClaimDrag() {
        if ( getParent() != null ) {
            getParent().requestDisallowInterceptTouchEvent( true );
        }
    }

    public void init(Context context) {
        barColor = getResources().getColor(R.color.colorAccent);
        textColor = getResources().getColor(R.color.colorPrimary);
        // 2048 floats match the values BASS returns for BASS_DATA_FFT4096, so the byte buffer
        // holds 2048 * 4 bytes.
        bufferSize = 1024 * 2;
        bbuf = ByteBuffer.allocateDirect(bufferSize * 4);
        bbuf.order(null);
        fft = new float[bufferSize];
        barsPaint = new Paint();
        barsPaint.setColor(barColor);
        barsPaint.setAlpha(100);
        peaksPaint = new Paint();
        peaksPaint.setColor(barColor);
        linePaint = new Paint();
        linePaint.setColor(0xffffffff);
        linePaint.setAlpha(80);
        linePaint.setTextSize(AppUtils.dpToPx(12));
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint();
        linePaint.setColor(0x44FFFFFF);
        linePaint.setTextSize(AppUtils.dpToPx(12));
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint();
        fillPaint.setColor(barColor);
        fillPaint.setTextSize(AppUtils.dpToPx(12));
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint();
        textPaint.setColor(barColor);
        textPaint.setTextSize(AppUtils.dpToPx(10));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textInfoPaint = new Paint();
        textInfoPaint.setColor(textColor);
        textInfoPaint.setTextSize(AppUtils.dpToPx(15));
        textInfoPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Starts the self-repeating redraw loop.
        isStopped = false;
        postInvalidate();
    }

    /**
     * Holds the end time of the last frame; onDraw turns it into the elapsed milliseconds. On the
     * first frame it is 0, so the delta is the whole clock value, which drops every peak marker
     * straight to its floor while slider easing caps the delta at 30.
     */
    long frameTime = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        frameTime = System.currentTimeMillis() - frameTime;
        drawSpectrum(canvas, frameTime);
        drawSliders(canvas, frameTime);
        drawTexts(canvas);
        drawEQLine(canvas);
        frameTime = System.currentTimeMillis();
        if (!isStopped)
            postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    // logarithmically spaced frequency (Hz) for a spectrum bar
    private int getBand(int band) {
        // The exponent runs from 5 to 14 across the 30 bars, so bar 0 gives 32 Hz and bar 29 about
        // 16384 Hz.
        return (int) Math.pow(2, band * 0.31034482f + 5);
    }

    /**
     * Maps a frequency to an FFT bin: 4096 * 1000 / 44100 gives bin 92 for 1 kHz.
     */
    private int getFreqIdx(int fftLength, int freq, int sampleRate) {
        return (int) ((float) (fftLength * freq) / sampleRate);
    }

    private void drawSpectrum(Canvas canvas, long dt) {
        // With no handle, a channel not in the playing state, or a failed read, the bars are drawn
        // from zeros and only the peak markers fall.
        if (handle == 0 || BASS.BASS_ChannelIsActive(handle) != 1 || BASS.BASS_ChannelGetData(handle, bbuf, BASS.BASS_DATA_FFT4096) == -1) {
            Arrays.fill(fft, 0);
        } else {
            bbuf.asFloatBuffer().get(fft);
        }
        int highlightBar = -1;
        if (inTouch)
            highlightBar = Math.round(lastSeekValue * (bands - 1));
        float barWidth = width / (float)bands;
        for (int b = 0; b < bands; b++) // computes the peak amplitude around each bar's frequency
        {
            float peak = 0;

            // peak detection
            int specBand = getFreqIdx(4096, getBand(b), 44100);
            // Wider bands scan more bins: 1 kHz gives 15, so bins 85..99 are searched for the
            // maximum; bands under 192 Hz use their single bin. The top bar scans 1393..1649,
            // inside the 2048 values.
            int specSubdiv = getBand(b) / 64;
            if (specSubdiv > 2) {
                for (int i = -specSubdiv/2; i <= specSubdiv / 2; i++) {
                    if (peak < fft[specBand + i]) {
                        peak = fft[specBand + i];
                    }
                }
            }
            else peak = fft[specBand];
            // Square root compresses the magnitude, then it is scaled to 1.5 times the spectrum
            // height and clamped; a magnitude of 0.04 gives 0.3 of the height.
            peak = (float) (Math.sqrt(peak) * 3 * getSpectrumHeight() / 2);
            if (peak > getSpectrumHeight()) peak = getSpectrumHeight();
            if (peak >= getSpectrumHeight() - peakSize) {
                // Bars fill 90% of their slot and stand on the bottom text strip.
                canvas.drawRect(b * barWidth + barWidth * 0f, height - peak - textAreaSize, (b * barWidth) + barWidth * 0.9f, height - textAreaSize, barsPaint);
            } else {
                canvas.drawRect(b * barWidth + barWidth * 0f, height - peak - textAreaSize, (b * barWidth) + barWidth * 0.9f, height - textAreaSize, barsPaint);
            }
            // A higher reading raises the held peak and resets its fall speed; otherwise the
            // marker is drawn peakSize tall, in peaksPaint only when it is near the top.
            if (peak > barsPeaks[b]) {
                barsPeaks[b] = peak;
                barsPeaksSpeeds[b] = 0;
            } else {
                if (barsPeaks[b] >= getSpectrumHeight() - peakSize) {
                    canvas.drawRect(b * barWidth + barWidth * 0f, height - textAreaSize - barsPeaks[b], b * barWidth + barWidth * 0.9f, height - textAreaSize - barsPeaks[b] + peakSize, peaksPaint);
                } else {
                    canvas.drawRect(b * barWidth + barWidth * 0f, height - textAreaSize - barsPeaks[b], b * barWidth + barWidth * 0.9f, height - textAreaSize - barsPeaks[b] + peakSize, barsPaint);
                }
            }
            // Fall speed grows by dt/100 each frame, so the marker accelerates (16 ms adds 0.16 px
            // per frame), and it never drops below 1% of the spectrum height.
            barsPeaksSpeeds[b] += dt / 100f;
            barsPeaks[b] = (int) Math.max(barsPeaks[b] - barsPeaksSpeeds[b], getSpectrumHeight() * 0.01f);
        }
    }

    private int touchBandId = 0;
    /**
     * Scales the fill's half width as radius * bandWidth; at 0.1 that is 0.7 dp, so the 2 dp
     * fillSize wins.
     */
    private float bandWidth = 0.1f;

    public void setBandWidth(float width) {
        bandWidth = width;
        postInvalidate();
    }

    private void drawSlider(Canvas canvas, int band, long dt) {
        float seekPos = getDrawSeekPosition(band, dt);
        // width / eqBands is integer division: a 1080 px view gives 108 px columns centered at 54
        // + 108 * band.
        float bandX = width / eqBands * band + width / eqBands / 2f;
        canvas.drawRect(bandX - lineSize / 2, (height / 2f) - getSlidersHeight() / 2, bandX + lineSize / 2, (height / 2f) + getSlidersHeight() / 2, linePaint);
        float setSize = Math.max(fillSize, radius * bandWidth);
        // The touched band is drawn from the raw seekPosition with a halo twice the knob radius.
        if (inTouch && touchBandId == band) {
            // draw set size fill around touch point
            canvas.drawRect(bandX - setSize, (height / 2) - getSlidersHeight() / 2 * seekPosition, bandX + setSize, height / 2f, fillPaint);
            canvas.drawCircle(bandX, (height / 2) - getSlidersHeight() / 2 * seekPosition, radius * 2, linePaint);
            canvas.drawCircle(bandX, (height / 2) - getSlidersHeight() / 2 * seekPosition, radius, fillPaint);
        } else {
            // draw current fill around current point
            canvas.drawRect(bandX - setSize, (height / 2) - getSlidersHeight() / 2 * seekPos, bandX + setSize, height / 2f, fillPaint);
            canvas.drawCircle(bandX, (height / 2) - getSlidersHeight() / 2 * seekPos, radius, fillPaint);
        }
    }

    /**
     * The touched band snaps to its value; other bands move a fraction min(dt, 30)/100 of the
     * remaining distance, so going from 0 to 1 at 16 ms moves 0.16 in one frame.
     */
    private float getDrawSeekPosition(int band, long dt) {
        if (inTouch && touchBandId == band) {
            drawSeekPosition[band] = preset.preset[band];
        }
        else {
            long mdt = Math.min(30, dt);
            drawSeekPosition[band] += (preset.preset[band] - drawSeekPosition[band]) * (mdt / 100f);
        }
        return drawSeekPosition[band];
    }

    /**
     * Spectrum bars may reach half the slider height, which is the view height minus the label
     * strip above and the gain strip below.
     */
    float getSpectrumHeight() { return (getSlidersHeight()) / 2f;
    }

    float getSlidersHeight() {
        return height - textAreaSize * 2;
    }

    private void drawSliders(Canvas canvas, long dt) {
        // Horizontal zero line through the middle of the view.
        canvas.drawRect(0, (height / 2f) - lineSize / 2, width + padding, (height / 2f) + lineSize / 2, linePaint);
        for (int i =0; i < EQ_BANDS.length; i++) {
            drawSlider(canvas, i, dt);
        }
    }

    private void drawTexts(Canvas canvas) {
        String text;
        float textX;
        for (int i = 0; i < EQ_BANDS.length; i++) {
            text = EQ_BANDS_NAMES[i];
            textX = width / eqBands *i + width / eqBands / 2f;
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, textX - textPaint.measureText(text) / 2, textAreaSize / 2 + textBounds.height() / 2f, textPaint);
        }
        for (int i = 0; i < EQ_BANDS.length; i++) {
            // Gain with sign and one decimal, formatted in the default locale; only the first
            // column gets the dB suffix.
            text = String.format("%+.1f", preset.preset[i] * EQConfig.EQ_GAIN_MAX) + (i == 0 ? "dB" : "");
            textX = width / eqBands *i + width / eqBands / 2f;
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, textX - textPaint.measureText(text) / 2, height - textAreaSize / 2 + textBounds.height() / 2f, textPaint);
        }
    }

    /**
     * Returns the column containing x; points past the right edge map to the last band and
     * negative x falls through to band 0.
     */
    private int getTouchedBand(int x) {
        int band = 0;
        while (band < EQ_BANDS.length) {
            float bx = width / eqBands *band + width / eqBands / 2f;
            if (x >= bx - width / eqBands /2f && x <= bx + width / eqBands / 2f) {
                return band;
            }
            if (band == EQ_BANDS.length - 1 && x > bx + width / eqBands /2f) {
                return band;
            }
            band++;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the touch is refused, so the rest of the gesture is not delivered
        // here.
        if (eqChangeListener == null)
            return false;
        attemptClaimDrag();
        final int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Converts y to a value: the center line is 0, half a slider height above it is 1, below
        // is negative, clamped to -1..1.
        float p = Math.max(-1, Math.min(1,  ((height / 2f - event.getY()) / (getSlidersHeight() / 2f))));
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                touchBandId = getTouchedBand(x);
                // Passing false skips the 0.01 threshold so the press is always reported.
                checkPositionChange(p, false);
                break;

            case MotionEvent.ACTION_MOVE:
                checkPositionChange(p, true);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release and cancel report the last position, clear the touch state, then send
                // eqSet for the finished preset.
                checkPositionChange(p, false);
                inTouch = false;
                lastSeekValue = 0;
                eqChangeListener.eqSet(preset, true);
                break;
        }
        invalidate();
        return true;
    }

    private void checkPositionChange(float progress, boolean fromUser) {
        seekPosition = progress;
        preset.preset[touchBandId] = progress;
        // Moves under 0.01 are dropped; the listener always receives true as its fromUser
        // argument.
        if (!fromUser || Math.abs(progress - lastSeekValue) > 0.01f) {
            lastSeekValue = progress;
            eqChangeListener.eqChanged(preset, true);
        }
    }

    public void stop() {
    }

    public void setEQChangeListener(EQChangeListener listener) {
        eqChangeListener = listener;
    }

    /**
     * A new channel restarts the redraw loop.
     */
    public void setHandle(int handle) {
        this.handle = handle;
        isStopped = false;
        postInvalidate();
    }

    /**
     * Stores the given preset object itself and calls eqSet with forUser false; the sliders then
     * ease toward the new values over the next frames.
     */
    public void loadPreset(EQPreset preset) {
        this.preset = preset;
        eqChangeListener.eqSet(preset, false);
        postInvalidate();
    }

    private void drawEQSettings() {
    }

    private void drawEQLine(Canvas canvas) {
    }
}
