package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * The wallpaper screen's preview of the cropped picture. Once the shown wallpaper has been sent
 * to the head unit, a green mark is drawn in its top right corner.
 */
public class CropedImageView extends ImageView {
    private static final String TAG = "CropedImageView";

    private boolean flagOfSet = false;
    private Paint markPaint;

    public CropedImageView(Context context) {
        this(context, null);
    }

    public CropedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setColor(Color.rgb(0x2E, 0xB8, 0x4B));
        markPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Whether the shown wallpaper has been sent; the mark follows it.
     */
    public void setFlagOfSet(boolean flagOfSet) {
        Log.v(TAG, "setFlagOfSet:" + flagOfSet);
        this.flagOfSet = flagOfSet;
        invalidate();
    }

    /**
     * A cropped picture is shown when a drawable with a bitmap is set; setImageBitmap(null)
     * leaves an empty BitmapDrawable behind.
     */
    public boolean isImageCropped() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap() != null;
        }
        return drawable != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (flagOfSet && isImageCropped()) {
            float radius = Math.min(getWidth(), getHeight()) / 12f;
            canvas.drawCircle(getWidth() - radius * 1.5f, radius * 1.5f, radius, markPaint);
        }
    }
}
