/*
 * Shows a blurred, center-cropped copy of its image in place of the image itself. Every way of
 * setting an image ends in setImageBitmap, which stores the bitmap and calls updateBitmap. The
 * work only starts once onPreDraw has seen the same nonzero size twice and copied it into mRect. A
 * new thread then crops the bitmap to the view's aspect ratio, optionally downscales it, blurs it
 * with RenderScript and posts an invalidate, and onDraw stretches the result over mRect. The
 * view's own monitor guards mBitmap and isBlurred between the UI thread and these threads.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;

public class BlurImageView extends ImageView implements ViewTreeObserver.OnPreDrawListener {
    private RectF mRect = new RectF();
    private Paint mPaint = new Paint();
    private Bitmap mBitmap;
    /**
     * Set only by blur() after a run with a valid radius, and cleared by setImageBitmap, so onDraw
     * never shows a bitmap that has not been blurred.
     */
    private boolean isBlurred;
    private float mBlurRadius;
    private int mScaleFactor;
    /**
     * The last size seen by onPreDraw, compared on the next pass to detect that the size has
     * settled.
     */
    private int width;
    private int height;

    public BlurImageView(Context context) {
        this(context, null);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BlurImageView);
        // The blur radius defaults to 0. blur() only runs for radii 1 to 25; otherwise isBlurred
        // stays false and onDraw draws nothing.
        mBlurRadius = attributes.getFloat(R.styleable.BlurImageView_blurRadius, 0);
        // The scale factor is a downscale divisor. Only values above 1 shrink the bitmap before
        // blurring.
        mScaleFactor = attributes.getInteger(R.styleable.BlurImageView_blurScaleFactor, 0);
        attributes.recycle();

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * super is not called, so the ImageView's own drawable never appears. With a null source rect,
     * the whole of mBitmap is stretched over mRect, which scales a downscaled bitmap back up.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (isBlurred && mBitmap != null && mRect.right > 0 && mRect.bottom > 0) {
            canvas.drawBitmap(mBitmap, null, mRect, mPaint);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        synchronized (this) {
            mBitmap = bm;
            // Clearing the flag keeps onDraw from showing the new, still unblurred bitmap until
            // its thread finishes. The thread holds the same lock for the whole job, so this call
            // waits for any job that is running.
            isBlurred = false;
        }
        updateBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {

        if (drawable != null) {

            // Other drawables are rasterized at their intrinsic size, at least 1x1 because
            // drawables without one report -1. A null drawable is ignored, and the current image
            // stays.
            if (drawable instanceof BitmapDrawable) {
                setImageBitmap(((BitmapDrawable) drawable).getBitmap());
            } else {
                Bitmap bitmap = Bitmap.createBitmap(
                        Math.max(1, drawable.getIntrinsicWidth()),
                        Math.max(1, drawable.getIntrinsicHeight()),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(getResources().getDrawable(resId));
    }

    private void updateBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled() && mRect != null
                && !(mRect.right <= 0 || mRect.bottom <= 0)) {
            final Bitmap source = mBitmap;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    synchronized (BlurImageView.this) {
                    // A newer setImageBitmap has replaced the bitmap, so this stale job exits
                    // without touching it.
                    if (mBitmap != source) {
                        return;
                    }
                    adjustViewBounds();

                    // Cropping comes first, so the divisor applies to the cropped size. A 1000x500
                    // crop with factor 4 becomes 250x125.
                    if (mScaleFactor > 1) {
                        mBitmap = Bitmap.createScaledBitmap(mBitmap,
                                mBitmap.getWidth() / mScaleFactor,
                                mBitmap.getHeight() / mScaleFactor,
                                false);
                    }

                    blur(mBitmap, mBlurRadius);
                    // postInvalidate is used because this runs off the UI thread.
                    postInvalidate();
                    }
                }
            }).start();
        }
    }

    private void adjustViewBounds() {
        // The crop keeps the view's aspect ratio around the bitmap center. A 1000x1000 bitmap in a
        // 400x200 view gives ratios 0.4 and 0.2, so width 1000, height (1000 / 0.4) * 0.2 = 500,
        // and yPos 250.
        float ratioWidth = mRect.right / mBitmap.getWidth();
        float ratioHeight = mRect.bottom / mBitmap.getHeight();
        int width;
        int height;

        if (ratioWidth > ratioHeight) {
            width = mBitmap.getWidth();
            height = (int) ((mBitmap.getHeight() / ratioWidth) * ratioHeight);
        } else {
            width = (int) ((mBitmap.getWidth() / ratioHeight) * ratioWidth);
            height = mBitmap.getHeight();

        }
        int xPos = (mBitmap.getWidth() - width) / 2;
        int yPos = (mBitmap.getHeight() - height) / 2;

        mBitmap = Bitmap.createBitmap(mBitmap, xPos, yPos, width, height);
    }

    private void blur(Bitmap input, float radius) {
        if (input == null || radius < 1 || radius > 25) {
            return;
        }

        RenderScript rs = RenderScript.create(App.getInstance());

        Allocation inputAllocation = Allocation.createFromBitmap(rs, input);
        Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
        // U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(inputAllocation);
        script.forEach(outputAllocation);
        // The result is copied back into the input, so mBitmap itself now holds the blurred
        // pixels.
        outputAllocation.copyTo(input);
        // A fresh RenderScript context is created and destroyed for every image.
        rs.destroy();

        isBlurred = true;
    }

    @Override
    public boolean onPreDraw() {

        if (getViewTreeObserver().isAlive()) {

            int oldWidth = width;
            int oldHeight = height;

            int w = getWidth();
            int h = getHeight();

            // A size of 0x0 (no layout yet) is skipped. With passes of 0x0, 300x200 and 300x200,
            // the blur starts on the third pass, and the listener is then removed, so later size
            // changes do not reach mRect.
            if (w > 0 && h > 0) {
                width = w;
                height = h;

                // Wait until the size is the same on two passes in a row
                if (w == oldWidth && h == oldHeight) {

                    getViewTreeObserver().removeOnPreDrawListener(this);
                    mRect.right = width;
                    mRect.bottom = height;

                    updateBitmap();
                }
            }
        }

        // Returning true lets the current draw pass go ahead.
        return true;
    }
}
