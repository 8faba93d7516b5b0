/*
 * Stand-in for the scissors2 crop library (com.lyft.android.scissors2), written for this app:
 * an ImageView that shows a bitmap behind a viewport of a given aspect ratio, lets the user pan
 * it with one finger and zoom it with two (the bitmap always covers the viewport), darkens what
 * lies outside the viewport, and cuts the viewport's area out of the bitmap.
 */
package com.lyft.android.scissors2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CropView extends ImageView {

    /**
     * How the bitmap is fitted to the viewport; this view always covers it (CENTER_CROP). The
     * other values are kept because the app stores and reads them.
     */
    public enum ScaleType {
        CENTER_CROP, FIT_XY, FIT_CENTER
    }

    // the viewport takes this share of the view's width or height, whichever limits it
    private static final float VIEWPORT_SHARE = 0.9f;
    private static final float MAXIMUM_ZOOM = 4f;

    private final Rect viewport = new Rect();
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint viewportFramePaint = new Paint();
    private final ScaleGestureDetector scaleGestureDetector;

    private Bitmap bitmap;
    private float viewportRatio = 1f;
    private float scale;
    private float minimumScale;
    private float positionX;
    private float positionY;
    private BitmapParams pendingParams;
    private float lastX;
    private float lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewportFramePaint.setColor(Color.WHITE);
        viewportFramePaint.setStyle(Paint.Style.STROKE);
        viewportFramePaint.setStrokeWidth(2);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                updateMatrix();
                return true;
            }
        });
    }

    /**
     * Width over height of the viewport.
     */
    public void setViewportRatio(float ratio) {
        viewportRatio = ratio;
        updateViewport();
    }

    public Rect getViewport() {
        return viewport;
    }

    public Paint getViewportFramePaint() {
        return viewportFramePaint;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        scale = 0;
        positionX = 0;
        positionY = 0;
        updateMatrix();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /**
     * Zoom and pan as given; applied once both the bitmap and the view's size are known.
     */
    public void setBitmapParams(BitmapParams params) {
        pendingParams = params;
        updateMatrix();
    }

    public BitmapParams getBitmapParams() {
        BitmapParams params = new BitmapParams();
        params.setPositionX(positionX);
        params.setPositionY(positionY);
        params.setScale(scale);
        params.setMinimumScale(minimumScale);
        params.setMiddleScale(minimumScale * (1 + MAXIMUM_ZOOM) / 2);
        params.setMaximumScale(minimumScale * MAXIMUM_ZOOM);
        params.setHorizontalLimit(getHorizontalLimit());
        params.setVerticalLimit(getVerticalLimit());
        if (bitmap != null) {
            params.setBitmapWidth(bitmap.getWidth());
            params.setBitmapHeight(bitmap.getHeight());
        }
        params.setScaleType(ScaleType.CENTER_CROP);
        return params;
    }

    /**
     * The viewport's area of the bitmap, drawn into a new bitmap of the given size.
     */
    public Bitmap crop(int width, int height) {
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null || viewport.isEmpty()) {
            return cropped;
        }
        Canvas canvas = new Canvas(cropped);
        canvas.scale(width / (float) viewport.width(), height / (float) viewport.height());
        canvas.translate(-viewport.left, -viewport.top);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        return cropped;
    }

    public Extensions extensions() {
        return new Extensions();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewport();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleGestureDetector.onTouchEvent(event);
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(index);
        float y = event.getY(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
                    positionX += x - lastX;
                    positionY += y - lastY;
                    updateMatrix();
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || viewport.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        canvas.save();
        canvas.clipRect(viewport, Region.Op.DIFFERENCE);
        canvas.drawColor(0x99000000);
        canvas.restore();
        canvas.drawRect(viewport, viewportFramePaint);
    }

    private void updateViewport() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        int viewportWidth = (int) (width * VIEWPORT_SHARE);
        int viewportHeight = (int) (viewportWidth / viewportRatio);
        if (viewportHeight > height * VIEWPORT_SHARE) {
            viewportHeight = (int) (height * VIEWPORT_SHARE);
            viewportWidth = (int) (viewportHeight * viewportRatio);
        }
        int left = (width - viewportWidth) / 2;
        int top = (height - viewportHeight) / 2;
        viewport.set(left, top, left + viewportWidth, top + viewportHeight);
        updateMatrix();
    }

    private float getHorizontalLimit() {
        return bitmap == null ? 0 : Math.max(0, (bitmap.getWidth() * scale - viewport.width()) / 2);
    }

    private float getVerticalLimit() {
        return bitmap == null ? 0 : Math.max(0, (bitmap.getHeight() * scale - viewport.height()) / 2);
    }

    // keeps the zoom between the viewport-covering scale and MAXIMUM_ZOOM times it, keeps the
    // viewport covered, and places the bitmap's centre at the viewport's centre plus the position
    private void updateMatrix() {
        if (bitmap == null || viewport.isEmpty()) {
            return;
        }
        minimumScale = Math.max(viewport.width() / (float) bitmap.getWidth(),
                viewport.height() / (float) bitmap.getHeight());
        if (pendingParams != null) {
            scale = pendingParams.getScale();
            positionX = pendingParams.getPositionX();
            positionY = pendingParams.getPositionY();
            pendingParams = null;
        }
        scale = Math.min(Math.max(scale, minimumScale), minimumScale * MAXIMUM_ZOOM);
        float horizontalLimit = getHorizontalLimit();
        float verticalLimit = getVerticalLimit();
        positionX = Math.min(Math.max(positionX, -horizontalLimit), horizontalLimit);
        positionY = Math.min(Math.max(positionY, -verticalLimit), verticalLimit);
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(viewport.exactCenterX() + positionX, viewport.exactCenterY() + positionY);
        invalidate();
    }

    public static class Extensions {

        /**
         * Asks the system for a picture; it comes back to the activity's onActivityResult.
         */
        public void pickUsing(Activity activity, int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
