/*
 * Lazily builds one shared generator sized to the device profile's icon bitmap size. Its
 * createShadow draws a bitmap on a larger output bitmap, over a blurred copy of the bitmap's alpha
 * mask that is shifted down. The generator reuses one Canvas and its Paints across calls, so its
 * createShadow methods are synchronized. ShadowDrawer works on its own: it paints a rounded
 * rectangle twice on a caller's canvas, once with an offset key shadow and once with a centred
 * ambient shadow.
 */
package com.ralsalia.simplelauncher.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.graphics.ColorUtils;

import com.ralsalia.simplelauncher.LauncherAppState;

/**
 * Creates an image to be used as shadow
 */
public class ShadowGenerator {

    // These are magic numbers defining various aspects of the shadow.
    private static final float KEY_SHADOW_DISTANCE = 0.010416667f;
    /**
     * Alpha values on the 0 to 255 scale, used as ShadowDrawer's defaults.
     */
    private static final int KEY_SHADOW_ALPHA = 61;
    private static final int AMBIENT_SHADOW_ALPHA = 30;

    private static ShadowGenerator instance;
    private static final Object lock = new Object();

    /**
     * Read once at construction, so later changes to the device profile do not reach this shared
     * instance.
     */
    private final int mIconSize;
    private final Canvas mCanvas;

    private final Paint mBlurPaint;
    private final Paint mDrawPaint;
    // Created along with the generator but not used by the shadow paths below.
    private final BlurMaskFilter mNormalBlurMaskFilter;

    private final Paint mShadowPaint;
    private final BlurMaskFilter mInnerBlurMaskFilter;

    private ShadowGenerator() {
        mIconSize = LauncherAppState.getDeviceProfile().iconBitmapSize;
        mCanvas = new Canvas();
        mBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mNormalBlurMaskFilter = new BlurMaskFilter(KEY_SHADOW_DISTANCE * mIconSize,
                BlurMaskFilter.Blur.NORMAL);

        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mShadowPaint.setColor(Color.parseColor("#404040"));
        // A fixed 3 px inner blur, independent of the icon size; the shadow paint's alpha is reset
        // on each createShadow call.
        mInnerBlurMaskFilter = new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.INNER);
    }

    /**
     * Creates a blurred shadow underneath the provided drawable.
     */
    public synchronized Bitmap createShadow(Bitmap in, boolean inputIsAlpha) {
        // Passes the inner blur filter, a blurAlpha of -1 so no separate blur layer is drawn, a
        // shadow alpha of 45, and a 2 px shift and margin.
        return createShadow(in, inputIsAlpha, mInnerBlurMaskFilter, -1, 45, 2.0f);
    }
    public synchronized Bitmap createShadow(Bitmap in, boolean inputIsAlpha, BlurMaskFilter blurMaskFilter, int blurAlpha, int shadowAlpha, float blurFactor) {
        // With inputIsAlpha, the output is sized from mIconSize, not from the input bitmap.
        int width = inputIsAlpha ? mIconSize : in.getWidth();
        int height = inputIsAlpha ? mIconSize : in.getHeight();
        // extractAlpha writes into this array the offset of the mask relative to the input.
        int[] blurOffset = new int[2];

        // The output grows by blurFactor on each side.
        float sizeIncrease = 2 * blurFactor;
        mBlurPaint.setMaskFilter(blurMaskFilter);
        Bitmap alphaMask = in.extractAlpha(mBlurPaint, blurOffset);
        // For a 100 by 100 input and a blurFactor of 2, sizeIncrease is 4 and the output is 104 by
        // 104; the int casts truncate fractional sizes.
        Bitmap out = Bitmap.createBitmap((int) (width + sizeIncrease), (int) (height + sizeIncrease), Bitmap.Config.ARGB_8888);

        mCanvas.setBitmap(out);

        // A blurAlpha of -1, which the default overload passes, skips this extra layer.
        if (blurAlpha > -1) {
            mDrawPaint.setAlpha(blurAlpha);
            mCanvas.drawBitmap(alphaMask, blurOffset[0], blurOffset[1], mDrawPaint);
        }

        mShadowPaint.setAlpha(shadowAlpha);
        // The shadow is shifted down by blurFactor. The input drawn next at 0,0 sits on top, so
        // the added margin lies on the right and bottom.
        mCanvas.drawBitmap(alphaMask, blurOffset[0], blurOffset[1] + blurFactor, mShadowPaint);
        mDrawPaint.setAlpha(255);
        mCanvas.drawBitmap(in, 0, 0, mDrawPaint);

        // Detaches the output so the shared canvas no longer draws into it.
        mCanvas.setBitmap(null);
        return out;
    }

    public static ShadowGenerator getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ShadowGenerator();
            }
            return instance;
        }
    }

    /**
     * Draws a rounded rectangle with a key shadow and an ambient shadow on a canvas.
     */
    public static class ShadowDrawer {
        public final RectF bounds = new RectF();
        public int ambientAlpha = AMBIENT_SHADOW_ALPHA;
        public int keyAlpha = KEY_SHADOW_ALPHA;
        public float offsetY;
        public float shadowRadius;
        public final int color;
        public float cornerRadius;

        public ShadowDrawer(int color) {
            this.color = color;
        }

        /**
         * bounds, offsetY, shadowRadius and cornerRadius must be set before calling; a new Paint
         * is made on each draw.
         */
        public void draw(Canvas canvas) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColor(color);

            // Draw the shadow for the background.
            p.setShadowLayer(shadowRadius, 0, offsetY,
                    ColorUtils.setAlphaComponent(Color.BLACK, keyAlpha));
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, p);
            // The second pass repeats the same rectangle with an unshifted ambient shadow; its
            // alpha comes from ambientAlpha, which defaults to 30, against keyAlpha's 61.
            p.setShadowLayer(shadowRadius, 0, 0,
                    ColorUtils.setAlphaComponent(Color.BLACK, ambientAlpha));
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, p);
        }
    }
}
