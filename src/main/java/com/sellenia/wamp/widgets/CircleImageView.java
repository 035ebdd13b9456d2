/*
 * Draws its bitmap as a circle inside up to two rings. The image reaches mBitmap through
 * setImageBitmap, either directly or after a drawable is rasterized. updateBitmapShader
 * center-crops it to a square, scales that to the view size and installs it as a BitmapShader, but
 * only once onSizeChanged has supplied a size, so an image set before layout waits until then.
 * onSizeChanged also insets mRect by both stroke widths. onDraw paints the inner ring, the outer
 * ring and then the shaded circle in that rect.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sellenia.wamp.R;

public class CircleImageView extends ImageView {
    private RectF mRect = new RectF();
    private Bitmap mBitmap;
    private Paint mPaint = new Paint();
    private Paint mPaintOuterStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mOuterStrokeWidth = 0;
    private Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mStrokeWidth = 0;
        /**
         * Set only in onSizeChanged; both stay 0 until the first layout, which blocks the shader
         * and rect updates.
         */
        private int mWidth;
        private int mHeight;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        // strokeColor and strokeWidth are the inner ring. Widths default to 0, which means no ring.
        mPaintOuterStroke.setColor(attributes.getColor(R.styleable.CircleImageView_outerStrokeColor, 0));
        mOuterStrokeWidth = attributes.getDimensionPixelSize(R.styleable.CircleImageView_outerStrokeWidth, 0);
        mPaintStroke.setColor(attributes.getColor(R.styleable.CircleImageView_strokeColor, 0));
        mStrokeWidth = attributes.getDimensionPixelSize(R.styleable.CircleImageView_strokeWidth, 0);
        attributes.recycle();

        mPaintOuterStroke.setStyle(Paint.Style.STROKE);
        mPaintOuterStroke.setStrokeWidth(mOuterStrokeWidth);

        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(mStrokeWidth);

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super is not called, so only the rings and the shader-filled shape appear.
        if (mWidth > 0 || mHeight > 0) {

            if (mStrokeWidth > 0) {
                // The inner ring's stroke is centered just inside the outer ring. With width 100,
                // outer 4 and inner 6, the outer ring covers radii 46 to 50 and the inner ring, at
                // radius 43, covers 40 to 46.
                canvas.drawCircle(mWidth / 2,
                        mHeight / 2,
                        mWidth / 2 - mOuterStrokeWidth - mStrokeWidth / 2,
                        mPaintStroke);
            }

            if (mOuterStrokeWidth > 0) {
                canvas.drawCircle(mWidth / 2,
                        mHeight / 2,
                        mWidth / 2 - mOuterStrokeWidth / 2,
                        mPaintOuterStroke);
            }

            if (mPaint.getShader() != null && mRect.right > 0 && mRect.bottom > 0) {
                // Radii of half the view size are at least half of mRect, so the shape is an oval
                // that becomes a circle in a square view. In the example above, mRect spans 10 to
                // 90, a radius-40 circle that meets the inner ring's inner edge. The shader is
                // laid from the view origin, so the circle shows the middle of the scaled image.
                canvas.drawRoundRect(mRect, mWidth / 2, mHeight / 2, mPaint);
            }

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;

        // The rect and the shader both depend on the new size, so both are rebuilt here.
        updateRectangle();
        updateBitmapShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        updateBitmapShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {

        if (drawable != null) {

            if (drawable instanceof BitmapDrawable) {
                setImageBitmap(((BitmapDrawable) drawable).getBitmap());
            } else {
                Bitmap bitmap = Bitmap
                        .createBitmap(
                                Math.max(1, drawable.getIntrinsicWidth()),
                                Math.max(1, drawable.getIntrinsicHeight()),
                                Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                setImageBitmap(bitmap);
            }
        } else {
            // A null drawable clears both the bitmap and the shader, so onDraw then draws only the
            // rings.
            mBitmap = null;
            mPaint.setShader(null);
            invalidate();
        }

    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(getResources().getDrawable(resId));
    }

    private void updateBitmapShader() {
        if (mBitmap != null && mWidth > 0 && mHeight > 0) {
            // The cropped and scaled copy only feeds the shader; mBitmap keeps the original, so a
            // later size change rescales from the original.
            Bitmap original = mBitmap;
            createSquareBitmap();

            Bitmap scaled = Bitmap.createScaledBitmap(mBitmap,
                    mWidth,
                    mHeight,
                    true);
            mBitmap = original;
            mPaint.setShader(new BitmapShader(scaled,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            invalidate();
        }
    }

    private void createSquareBitmap() {
        // A 400x300 bitmap gives a 300x300 square starting at x 50, y 0.
        int dstBmpSize = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        int xPos = (mBitmap.getWidth() - dstBmpSize) / 2;
        int yPos = (mBitmap.getHeight() - dstBmpSize) / 2;

        mBitmap = Bitmap.createBitmap(mBitmap, xPos, yPos, dstBmpSize, dstBmpSize);
    }

    private void updateRectangle() {

        if (mWidth > 0 && mHeight > 0) {
            // The rect is inset by the full width of both strokes on each side, so the image stays
            // inside the rings.
            mRect.left = mStrokeWidth + mOuterStrokeWidth;
            mRect.top = mStrokeWidth + mOuterStrokeWidth;
            mRect.right = mWidth - mStrokeWidth - mOuterStrokeWidth;
            mRect.bottom = mHeight - mStrokeWidth - mOuterStrokeWidth;
        }
    }
}
