/*
 * Stand-in for the scissors2 crop library (com.lyft.android.scissors2), written for this app:
 * the state of a CropView (zoom and pan of its bitmap against the viewport) plus the sizes,
 * rotation and blur that the app keeps with it.
 */
package com.lyft.android.scissors2;

public class BitmapParams {

    // offset of the bitmap's centre from the viewport's centre, in view pixels
    private float positionX;
    private float positionY;
    // view pixels per bitmap pixel
    private float scale;
    private float minimumScale;
    private float middleScale;
    private float maximumScale;
    // the largest offsets that keep the viewport covered at this scale
    private float horizontalLimit;
    private float verticalLimit;
    // the bitmap shown, and the picture it was decoded from
    private int bitmapWidth;
    private int bitmapHeight;
    private int originalBitmapWidth;
    private int originalBitmapHeight;
    private CropView.ScaleType scaleType = CropView.ScaleType.CENTER_CROP;
    private int rotateDegree;
    private int blurDegree;

    public float getPositionX() {
        return positionX;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public float getMiddleScale() {
        return middleScale;
    }

    public void setMiddleScale(float middleScale) {
        this.middleScale = middleScale;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public float getHorizontalLimit() {
        return horizontalLimit;
    }

    public void setHorizontalLimit(float horizontalLimit) {
        this.horizontalLimit = horizontalLimit;
    }

    public float getVerticalLimit() {
        return verticalLimit;
    }

    public void setVerticalLimit(float verticalLimit) {
        this.verticalLimit = verticalLimit;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public int getOriginalBitmapWidth() {
        return originalBitmapWidth;
    }

    public void setOriginalBitmapWidth(int originalBitmapWidth) {
        this.originalBitmapWidth = originalBitmapWidth;
    }

    public int getOriginalBitmapHeight() {
        return originalBitmapHeight;
    }

    public void setOriginalBitmapHeight(int originalBitmapHeight) {
        this.originalBitmapHeight = originalBitmapHeight;
    }

    public CropView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(CropView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public int getRotateDegree() {
        return rotateDegree;
    }

    public void setRotateDegree(int rotateDegree) {
        this.rotateDegree = rotateDegree;
    }

    public int getBlurDegree() {
        return blurDegree;
    }

    public void setBlurDegree(int blurDegree) {
        this.blurDegree = blurDegree;
    }

    @Override
    public String toString() {
        return "BitmapParams{position=" + positionX + "," + positionY + ", scale=" + scale
                + " (" + minimumScale + "/" + middleScale + "/" + maximumScale + ")"
                + ", limit=" + horizontalLimit + "," + verticalLimit
                + ", bitmap=" + bitmapWidth + "x" + bitmapHeight
                + ", original=" + originalBitmapWidth + "x" + originalBitmapHeight
                + ", rotate=" + rotateDegree + ", blur=" + blurDegree + "}";
    }
}
