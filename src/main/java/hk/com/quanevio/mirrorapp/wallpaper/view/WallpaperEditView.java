/*
 * Draws a bitmap, plain or blurred, scaled into the viewport rectangle that its hosting
 * WallpaperCropActivity reports. setBitmap stores the source and picks the first image shown.
 * setBlurRadius and reset replace only the shown image, always deriving it from the stored source,
 * and each asks for a redraw.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lyft.android.scissors2.BitmapParams;

import hk.com.quanevio.mirrorapp.wallpaper.WallpaperCropActivity;
import hk.com.quanevio.mirrorapp.wallpaper.tools.MirrorUtil;

/**
 * 编辑预览: shows the cropped bitmap in the crop screen's viewport and blurs it by a radius
 */
public class WallpaperEditView extends View {

    private static final String TAG = "WallpaperEditView";

    private Bitmap mBitmap;//裁剪后的原图
    private Bitmap mShowBitmap;//当前显示的图
    /**
     * Bitmap filtering smooths the image as it is scaled to the viewport.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public WallpaperEditView(Context context) {
        super(context);
    }

    public WallpaperEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap, BitmapParams bitmapParams) {
        Log.v(TAG, "setBitmap:" + bitmapParams);
        mBitmap = bitmap;
        // the blur already chosen shows until the seek bar moves
        mShowBitmap = bitmapParams != null && bitmapParams.getBlurDegree() > 1 ? MirrorUtil.blur(bitmap, bitmapParams.getBlurDegree()) : bitmap;
        invalidate();
    }

    /**
     * Blurs the unblurred source, not the shown image, so moving the radius back and forth never
     * stacks blurs. Before setBitmap this call does nothing.
     */
    public void setBlurRadius(int radius) {
        if (mBitmap != null) {
            mShowBitmap = MirrorUtil.blur(mBitmap, radius);
            invalidate();
        }
    }

    /**
     * Shows the source again and drops the blurred image.
     */
    public void reset() {
        mShowBitmap = mBitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view's context must be a WallpaperCropActivity or the cast throws; while that
        // activity reports no viewport, nothing is drawn.
        Rect viewport = ((WallpaperCropActivity) getContext()).getSquareOverlay();
        if (mShowBitmap != null && viewport != null) {
            // A null source rectangle takes the whole bitmap, stretched to fill the viewport.
            canvas.drawBitmap(mShowBitmap, null, viewport, mPaint);
        }
    }
}
