/*
 * A ProgressBar that draws a round progress ring with a fading sweep and a glyph in an icon font
 * at its center, and reacts to music search events. The listener callbacks set recognizedMusic and
 * finishedRecording, which choose between the listening gradient and the searching gradient. A
 * finished or cancelled search clears both flags and the progress. calculateDrawingRectangle turns
 * the padded area into a centered square and rebuilds both gradients around its center, on measure
 * and on each size change. onDraw reads getProgress() as degrees of arc, so progress of 360 or
 * more draws a full circle.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.interfaces.FingerprintResultReadyListener;
import com.sellenia.wamp.interfaces.MusicSearchCancelledListener;
import com.sellenia.wamp.interfaces.MusicSearchFinishedListener;
import com.sellenia.wamp.interfaces.RecordFromMicFinishedListener;

public class CircularProgress extends ProgressBar implements
        MusicSearchCancelledListener,
        MusicSearchFinishedListener,
        FingerprintResultReadyListener,
        RecordFromMicFinishedListener {

    /**
     * Canvas angles run clockwise from 3 o'clock, so 90 is 6 o'clock, where the arc always starts.
     */
    private static final int INITIAL_ROTATION = 90;
    private static final int FULL_CIRCLE = 360;

    private final int searchingColor;
    private final int listeningColor;
    private final int mainColor;
    private final int backgroundColor;
    private final int transparentColor;

    /**
     * Both gradients are rebuilt by calculateDrawingRectangle, since a SweepGradient is fixed to
     * the center it was created with.
     */
    private Shader listeningSweepShader;
    private Shader searchingSweepShader;

    private float progressAngle;
    private Rect drawingRect = new Rect();
    private RectF ovalRect = new RectF();
    private Paint microphonePaint = new Paint();
    private Paint progressPaint = new Paint();

    private int progressWidth;
    private Paint progressBackgroundPaint = new Paint();
    /**
     * Set by onFingerprintResultReady. Together with finishedRecording it selects the searching
     * gradient.
     */
    private boolean recognizedMusic;
    /**
     * Set by onRecordFromMicFinished. Only reset() clears it.
     */
    private boolean finishedRecording;

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        searchingColor = getResources().getColor(R.color.ixdavan_green);
        listeningColor = getResources().getColor(R.color.brand_color);
        mainColor = getResources().getColor(R.color.main_text);
        backgroundColor = getResources().getColor(R.color.regular_gray);

        // Both sweeps fade from nothing to their color.
        transparentColor = Color.TRANSPARENT;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularProgress);
        // The attribute is a dimension resource id, not a size. It is resolved to pixels here.
        int progressWidthId = typedArray.getResourceId(R.styleable.CircularProgress_progressStrokeWidth, R.dimen.size_music_search_progress_width);
        progressWidth = getResources().getDimensionPixelSize(progressWidthId);
        typedArray.recycle();

        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);

        progressBackgroundPaint.setAntiAlias(true);
        progressBackgroundPaint.setColor(backgroundColor);
        progressBackgroundPaint.setStyle(Paint.Style.STROKE);
        progressBackgroundPaint.setStrokeWidth(progressWidth);

        microphonePaint.setAntiAlias(true);
        microphonePaint.setColor(mainColor);
        microphonePaint.setTextAlign(Paint.Align.CENTER);
        microphonePaint.setTextSize(ArtworkCache.getInstance().getSize(R.dimen.size_music_search_microphone));
        microphonePaint.setTypeface(FontFactory.getInstance().getWimpUspIcons());
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDrawingRect reads the size from the last layout, not from these specs. onSizeChanged
        // recomputes the rectangle and shaders once the new size is laid out.
        calculateDrawingRectangle();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateDrawingRectangle();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Progress 120 gives an angle of 210.
        progressAngle = getProgress() + INITIAL_ROTATION;

        // The listening gradient is used only while recording is still running and nothing has
        // been recognized.
        if (!finishedRecording && !recognizedMusic) {
            progressPaint.setShader(listeningSweepShader);
        } else {
            progressPaint.setShader(searchingSweepShader);
        }

        // The gray background circle runs under the full ring, so the part not yet covered by the
        // arc shows through.
        int radius = drawingRect.height() / 2;
        canvas.drawCircle(drawingRect.centerX(),
                drawingRect.centerY(),
                radius,
                progressBackgroundPaint);

        canvas.save();
        // The rotation and the start angle cancel out: rotating by 210 and starting at -120 puts
        // the start at 90, and a sweep of 120 ends at 210. The rotation also turns the gradient so
        // that its opaque end meets the head of the arc while the tail fades. At progress 120, the
        // tail starts at two thirds strength.
        canvas.rotate(progressAngle, drawingRect.centerX(), drawingRect.centerY());

        canvas.drawArc(ovalRect,
                -progressAngle + INITIAL_ROTATION,
                progressAngle < (INITIAL_ROTATION + FULL_CIRCLE) ? progressAngle - INITIAL_ROTATION : FULL_CIRCLE,
                false,
                progressPaint);

        canvas.restore();

        // ascent is negative and descent positive, so subtracting half their sum from the center
        // puts the glyph's vertical middle on the center.
        canvas.drawText("f",
                drawingRect.centerX(),
                drawingRect.centerY()
                        - (microphonePaint.ascent() + microphonePaint.descent()) / 2,
                microphonePaint);
    }

    private void calculateDrawingRectangle() {
        getDrawingRect(drawingRect);

        // The view's drawing rect is shrunk by the padding on each side.
        drawingRect.set(drawingRect.left + getPaddingLeft(),
                drawingRect.top + getPaddingTop(),
                drawingRect.right - getPaddingRight(),
                drawingRect.bottom - getPaddingBottom());

        // Computed from the padded size. A 200x300 view without padding gives 50, trimmed from
        // top and bottom to leave a 200x200 square.
        int correction = Math.abs((drawingRect.height() - drawingRect.width()) / 2);

        // Only the longer side is trimmed, evenly from both ends. With an odd difference, integer
        // division leaves one extra pixel, so 200x301 becomes 200x201.
        if (drawingRect.height() > drawingRect.width()) {
            drawingRect.set(drawingRect.left,
                    drawingRect.top + correction,
                    drawingRect.right,
                    drawingRect.bottom - correction);

        } else if (drawingRect.height() < drawingRect.width()) {
            drawingRect.set(drawingRect.left + correction,
                    drawingRect.top,
                    drawingRect.right - correction,
                    drawingRect.bottom);
        }

        // The arc uses the same square as the background circle, so both strokes line up.
        ovalRect.set(drawingRect);

        listeningSweepShader = new SweepGradient(
                drawingRect.centerX(),
                drawingRect.centerY(),
                transparentColor,
                listeningColor);

        searchingSweepShader = new SweepGradient(
                drawingRect.centerX(),
                drawingRect.centerY(),
                transparentColor,
                searchingColor);
    }

    @Override
    public void onFingerprintResultReady(boolean isRecognized) {
        // Recognition is recorded here, but the gradient only changes on the next onDraw.
        recognizedMusic = isRecognized;
    }

    @Override
    public void onMusicSearchFinished(boolean isRecognized) {
        // A finished search and a cancelled search both reset; isRecognized is not used.
        reset();
    }

    @Override
    public void onMusicSearchCancelled() {
        reset();
    }

    private void reset() {
        recognizedMusic = false;
        finishedRecording = false;
        setProgress(0);
    }

    @Override
    public void onRecordFromMicFinished() {
        // Ending the recording switches to the searching gradient even if nothing has been
        // recognized.
        finishedRecording = true;
    }
}
