/*
 * A FrameLayout that paints a drop shadow as its own background. Whenever its size becomes
 * non-zero, it draws an alpha-only bitmap of a rectangle with a shadow layer and sets it as the
 * background. It also pads its first child inward so the child sits inside the shadowed area.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ShadowLayout extends FrameLayout {
    private static final float SHADOW_RADIUS = 4f;
    private static final float OFFSET_X = 4f;
    private static final float OFFSET_Y = 4f;
    private static final int SHADOW_ALPHA = 64;

    /**
     * Insets recomputed on every size change. The values set in init are overwritten before they
     * are read.
     */
    private float paddingX;
    private float paddingY;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        paddingX = 8f;
        paddingY = 8f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero width or height is skipped, because Bitmap.createBitmap rejects a zero dimension.
        if (w > 0 && h > 0) {
            setShadowBackground(w, h);
        }
    }

    @SuppressWarnings("deprecation")
    private void setShadowBackground(int width, int height) {
        BitmapDrawable bitmapDrawable = createShadowBitmap(width, height);
        setBackground(bitmapDrawable);
    }

    private BitmapDrawable createShadowBitmap(int width, int height) {
        // ALPHA_8 stores only alpha, so the bitmap keeps only the coverage of the shadow.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(output);

        float aspectRatio = width / (float) height;

        paddingX = 8f;
        paddingY = 8f;
        // The longer side keeps the 8-pixel inset and the shorter one is scaled by the ratio. For
        // example, 400x200 gives ratio 2, paddingX 8 and paddingY 4, while 200x400 gives paddingX
        // 4 and paddingY 8.
        if (aspectRatio > 1) {
            paddingY = paddingY / aspectRatio;
        } else if (aspectRatio < 1) {
            paddingX = paddingX * aspectRatio;
        }

        View child = getChildAt(0);
        if (child != null) {
            child.setPadding((int) paddingX, (int) paddingY, (int) paddingX, (int) paddingY);
        }

        // The rectangle's top-left corner sits 2 pixels outside the child's padding, and its right
        // and bottom edges align with it.
        float left = paddingX - 2f;
        float top = paddingY - 2f;
        float right = width - paddingX;
        float bottom = height - paddingY;

        RectF rectF = new RectF(left, top, right, bottom);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The transparent fill makes the rectangle itself invisible. Only the shadow layer,
        // blurred by 4 and shifted 4 pixels right and down, adds alpha to the bitmap.
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);

        // In the layout editor no shadow layer is set, so the background stays empty.
        if (!isInEditMode()) {
            paint.setShadowLayer(SHADOW_RADIUS, OFFSET_X, OFFSET_Y, Color.argb(SHADOW_ALPHA, 0, 0, 0));
        }

        canvas.drawRect(rectF, paint);

        return new BitmapDrawable(getResources(), output);
    }
}
