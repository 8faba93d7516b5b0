/*
 * Stand-in for the scissors2 crop library (com.lyft.android.scissors2), written for this app:
 * receives the viewport's crop of a CropView with the params it was cut with.
 */
package com.lyft.android.scissors2;

import android.graphics.Bitmap;

public interface GetCropViewBitmapCallback {

    void returnBitmap(Bitmap bitmap, BitmapParams bitmapParams);
}
