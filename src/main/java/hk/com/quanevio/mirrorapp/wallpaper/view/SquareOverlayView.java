/*
 * Dims the whole view outside a given rectangle and, when a frame paint is given, outlines that
 * rectangle. setSquareOverlay stores the rectangle and paint and asks for a redraw. onDraw then
 * shades four bands around the rectangle and draws the frame on top. Nothing is drawn until a
 * rectangle has been set.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 遮罩: darkens what lies outside the viewport and draws the viewport's frame
 */
public class SquareOverlayView extends View {

    private Rect mSquareOverlay;
    private Paint mFramePaint;
    private final Paint mShadowPaint = new Paint();

    public SquareOverlayView(Context context) {
        this(context, null);
    }

    public SquareOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB colour: black at alpha 0x99 of 0xFF, so what lies under the shade stays partly
        // visible.
        mShadowPaint.setColor(0x99000000);
    }

    /**
     * The caller's Rect object itself is kept, so later changes to it show at the next redraw. A
     * null rectangle clears the overlay; a null paint drops only the frame.
     */
    public void setSquareOverlay(Rect squareOverlay, Paint framePaint) {
        mSquareOverlay = squareOverlay;
        mFramePaint = framePaint;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSquareOverlay == null) {
            return;
        }
        Rect r = mSquareOverlay;
        // The top and bottom bands span the full width, while the side bands run only from r.top
        // to r.bottom, so no area is shaded twice. Example: a 100 x 200 view with r = (10, 20, 90,
        // 120) shades y 0..20, y 120..200, and x 0..10 and x 90..100 for y 20..120.
        canvas.drawRect(0, 0, getWidth(), r.top, mShadowPaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), mShadowPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mShadowPaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, mShadowPaint);
        if (mFramePaint != null) {
            canvas.drawRect(r, mFramePaint);
        }
    }
}
