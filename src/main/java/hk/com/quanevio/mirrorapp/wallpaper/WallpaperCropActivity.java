package hk.com.quanevio.mirrorapp.wallpaper;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lyft.android.scissors2.BitmapParams;
import com.lyft.android.scissors2.CropView;
import com.lyft.android.scissors2.GetCropViewBitmapCallback;

import hk.com.quanevio.mirrorapp.BaseActivity;
import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.DBOperation;
import hk.com.quanevio.mirrorapp.wallpaper.bean.BitmapEditParameter;
import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;
import hk.com.quanevio.mirrorapp.wallpaper.fragment.WallpaperEditFragment;
import hk.com.quanevio.mirrorapp.wallpaper.listener.DatabaseCallBack;
import hk.com.quanevio.mirrorapp.wallpaper.tools.MirrorUtil;
import hk.com.quanevio.mirrorapp.wallpaper.view.EditRelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Crops the picked photo to the head unit's aspect, opens WallpaperEditFragment to blur it or
 * write on it, and saves the original, cropped and final files with the crop and text params.
 * Opened with no picture, it edits the saved original again with the saved params.
 */
public class WallpaperCropActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WallpaperCropActivity";

    // the longest side a picked photo is decoded to
    private static final int MAX_BITMAP_SIDE = 2048;

    private MirrorAPPApplication mirrorAPPApplication;
    private WallpaperConfiguration wallpaperConfiguration;
    private CropView cropView;
    private EditRelativeLayout textLayer;
    private View cropFunctionLayout;
    private WallpaperEditFragment editFragment;

    /**
     * True when the intent carried a picture; only then is the original file rewritten on save,
     * and the saved params are loaded only when it is false.
     */
    private boolean isNewPicture;
    /**
     * Full pixel size of the source rather than of the possibly downsampled bitmap; stored with
     * the crop params.
     */
    private int originalBitmapWidth;
    private int originalBitmapHeight;
    private BitmapEditParameter bitmapEditParameter = new BitmapEditParameter();
    private List<TextViewParams> activityListTvParams;
    private List<TextView> textViews;
    /**
     * Counts finished database inserts during a save; set back to 0 before they start.
     */
    private int savedResults;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_crop);

        mirrorAPPApplication = (MirrorAPPApplication) getApplication();
        mirrorAPPApplication.addActivity(this);
        wallpaperConfiguration = mirrorAPPApplication.getWallpaperConfiguration();

        cropView = findViewById(R.id.id_crop_view);
        // The ratio is 800 / 480 = 1.667; the float cast keeps the fraction that integer division
        // would cut to 1.
        cropView.setViewportRatio(wallpaperConfiguration.getWallpaperWidth() / (float) wallpaperConfiguration.getWallpaperHeight());
        textLayer = findViewById(R.id.id_crop_text_layer);
        // The text layer shares the crop view's viewport rectangle, so saved texts are placed
        // against the same frame.
        textLayer.setSquareOverlay(cropView.getViewport());
        cropFunctionLayout = findViewById(R.id.id_crop_function_layout);
        findViewById(R.id.id_crop_back_btn).setOnClickListener(this);
        findViewById(R.id.id_crop_save_btn).setOnClickListener(this);
        findViewById(R.id.id_crop_blur_btn).setOnClickListener(this);
        findViewById(R.id.id_crop_text_btn).setOnClickListener(this);

        // A URI takes precedence over a path; with neither, the saved original file is opened for
        // editing again.
        Uri picData = getIntent().getParcelableExtra(WallpaperActivity.PIC_DATA);
        String picPath = getIntent().getStringExtra(WallpaperActivity.PIC_PATH);
        Bitmap bitmap = null;
        try {
            if (picData != null) {
                isNewPicture = true;
                bitmap = decodeBitmap(picData);
            } else if (picPath != null) {
                isNewPicture = true;
                bitmap = decodeBitmap(Uri.fromFile(new File(picPath)));
            } else {
                bitmap = decodeBitmap(Uri.fromFile(wallpaperConfiguration.getOriginalWallpaperFile(this)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Covers both an IOException and a stream the decoder could not read, which yields a null
        // bitmap.
        if (bitmap == null) {
            Log.v(TAG, "no picture to crop");
            finish();
            return;
        }
        cropView.setImageBitmap(bitmap);
        if (!isNewPicture) {
            loadSavedParams();
        }
    }

    // decodes the picture at most MAX_BITMAP_SIDE pixels long, keeping its full size for the params
    private Bitmap decodeBitmap(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        originalBitmapWidth = options.outWidth;
        originalBitmapHeight = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits; for example, a 4000x3000 photo
        // gives 4000 / 1 > 2048, then 4000 / 2 = 2000, so inSampleSize is 2 and it decodes at
        // about 2000x1500.
        while (Math.max(originalBitmapWidth, originalBitmapHeight) / options.inSampleSize > MAX_BITMAP_SIDE) {
            options.inSampleSize *= 2;
        }
        // A second stream is opened because the bounds pass has already consumed the first.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void loadSavedParams() {
        DBOperation.queryCroppedBitmapMatrixParams(this, new DatabaseCallBack.DatabaseQueryBitmapParams() {
            @Override
            public void returnResult(BitmapParams bitmapParams) {
                // an empty table answers null: the picture then stays centred
                if (bitmapParams == null) {
                    return;
                }
                Log.v(TAG, "saved params:" + bitmapParams);
                // Replaces the size decodeBitmap set with the size stored at save time, so a later
                // save writes the same values back.
                originalBitmapWidth = bitmapParams.getOriginalBitmapWidth();
                originalBitmapHeight = bitmapParams.getOriginalBitmapHeight();
                // Restored into the shared edit parameter, which the blur step in getEditedBitmap
                // and getBitmapParams read.
                bitmapEditParameter.setBlur(bitmapParams.getBlurDegree());
                cropView.setBitmapParams(bitmapParams);
            }
        });
        DBOperation.queryListTextParams(this, new DatabaseCallBack.DatabaseQueryListTextParams() {
            @Override
            public void returnResult(ArrayList<TextViewParams> list) {
                if (list == null) {
                    return;
                }
                // Kept as the activity's list, which save writes back, and also in the edit
                // parameter.
                activityListTvParams = list;
                bitmapEditParameter.setTextViewParams(list);
                // laid out unseen over the crop view, so that they can be drawn into the picture
                textLayer.setListTvParams(list);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_crop_back_btn:
                onBackPressed();
                break;
            case R.id.id_crop_save_btn:
                saveWallpaper();
                break;
            case R.id.id_crop_blur_btn:
                showEditFragment(WallpaperEditFragment.WALLPAPER_EDIT_BLUR);
                break;
            case R.id.id_crop_text_btn:
                showEditFragment(WallpaperEditFragment.WALLPAPER_EDIT_TEXT);
                break;
        }
    }

    private void showEditFragment(int editType) {
        // Only one edit fragment at a time; tapping a button while one is open does nothing.
        if (editFragment != null) {
            return;
        }
        editFragment = new WallpaperEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(WallpaperEditFragment.WALLPAPER_EDIT_TYPE, editType);
        editFragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.id_crop_fragment_container, editFragment, WallpaperEditFragment.TAG_FRAGMENT);
        // Lets the commit go through even after the activity's state has been saved, at the cost
        // of that change not being restored.
        transaction.commitAllowingStateLoss();
        cropFunctionLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing the reference is what lets showEditFragment open another fragment; the crop buttons
     * come back at the same time.
     */
    public void destroyEditFragment() {
        editFragment = null;
        cropFunctionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first removes an open edit fragment; editFragment stays set until
        // destroyEditFragment runs, so that call is what brings the buttons back and allows a new
        // fragment.
        if (editFragment != null) {
            getFragmentManager().beginTransaction().remove(editFragment).commitAllowingStateLoss();
            return;
        }
        super.onBackPressed();
    }

    public BitmapEditParameter getBitmapEditParameter() {
        return bitmapEditParameter;
    }

    public void setBitmapEditParameter(BitmapEditParameter bitmapEditParameter) {
        this.bitmapEditParameter = bitmapEditParameter;
    }

    public List<TextViewParams> getActivityListTvParams() {
        return activityListTvParams;
    }

    public void setActivityListTvParams(List<TextViewParams> listTvParams) {
        activityListTvParams = listTvParams;
    }

    /**
     * The texts as the edit screen shows them, to be drawn into the saved picture.
     */
    public void setTextBitmapParams(List<TextView> textViews, List<TextViewParams> listTvParams) {
        // Copies the list so that later changes to the caller's list do not alter what save draws.
        this.textViews = new ArrayList<>(textViews);
    }

    /**
     * The viewport's crop, as large as the viewport in pixels, with the crop params and the blur.
     */
    public void getImageBitmap(GetCropViewBitmapCallback callback) {
        // The crop is made at the viewport's own pixel size; getEditedBitmap scales to the head
        // unit size only at the end.
        Rect viewport = cropView.getViewport();
        BitmapParams bitmapParams = getBitmapParams();
        callback.returnBitmap(cropView.crop(viewport.width(), viewport.height()), bitmapParams);
    }

    /**
     * The viewport in the crop view's own coordinates; the crop view fills the screen as the edit
     * screen's picture views do, so the rect holds there too.
     */
    public Rect getSquareOverlay() {
        return cropView.getViewport();
    }

    public Paint getViewportFramePaint() {
        return cropView.getViewportFramePaint();
    }

    private BitmapParams getBitmapParams() {
        // Adds the full source size and the current blur to CropView's own params, so one object
        // carries everything passed to DBOperation.
        BitmapParams bitmapParams = cropView.getBitmapParams();
        bitmapParams.setOriginalBitmapWidth(originalBitmapWidth);
        bitmapParams.setOriginalBitmapHeight(originalBitmapHeight);
        bitmapParams.setBlurDegree(bitmapEditParameter.getBlur());
        return bitmapParams;
    }

    // the viewport's crop, blurred and written on, at the head unit's size
    private Bitmap getEditedBitmap() {
        Rect viewport = cropView.getViewport();
        Bitmap bitmap = cropView.crop(viewport.width(), viewport.height());
        // A blur degree of 0 means no blur and skips the call.
        if (bitmapEditParameter.getBlur() > 0) {
            bitmap = MirrorUtil.blur(bitmap, bitmapEditParameter.getBlur());
        }
        // With no texts from the edit screen, it falls back to the hidden text layer that
        // loadSavedParams filled, so saving again without edits keeps the saved texts.
        if (textViews == null && activityListTvParams != null && activityListTvParams.size() > 0) {
            textViews = textLayer.getTextViews();
        }
        if (textViews != null) {
            Canvas canvas = new Canvas(bitmap);
            // Text views sit in the crop view's coordinates, so shifting by the viewport's
            // top-left maps them onto the crop; for example, a viewport at (40,300) and a text at
            // (100,350) draws at (60,50).
            canvas.translate(-viewport.left, -viewport.top);
            for (TextView textView : textViews) {
                canvas.save();
                canvas.translate(textView.getLeft(), textView.getTop());
                // Applies the view's own transform (rotation, scale and translation) on top of its
                // layout position.
                canvas.concat(textView.getMatrix());
                textView.draw(canvas);
                // Restoring keeps one text's transform from stacking onto the next.
                canvas.restore();
            }
        }
        // The result is always 800x480 whatever the viewport size; filtering smooths the scaling.
        return Bitmap.createScaledBitmap(bitmap, wallpaperConfiguration.getWallpaperWidth(),
                wallpaperConfiguration.getWallpaperHeight(), true);
    }

    private void saveWallpaper() {
        Bitmap edited = getEditedBitmap();
        try {
            if (isNewPicture) {
                // The decoded, possibly downsampled picture at full quality becomes the new
                // original for later edits.
                writeFile(wallpaperConfiguration.getOriginalWallpaperFile(this), compress(cropView.getImageBitmap(), 100));
            }
            writeFile(wallpaperConfiguration.getCroppedWallpaperFile(this), compress(edited, 100));
            // the head unit takes no file over its size limit: lower the quality until it fits
            byte[] finalBytes;
            int quality = 100;
            // Tries quality 100, 90 and so on, keeping the first result within 1 MiB; for example,
            // if 100 and 90 are too large but 80 fits, the quality-80 bytes are written. The last
            // try is 10, and those bytes are kept even if still too large.
            do {
                finalBytes = compress(edited, quality);
                quality -= 10;
            } while (finalBytes.length > wallpaperConfiguration.getWallpaperMaxSize() && quality > 0);
            writeFile(wallpaperConfiguration.getFinalCroppedWallpaperFile(this), finalBytes);
        } catch (IOException e) {
            e.printStackTrace();
            // After a write error nothing goes to the database and the screen stays open.
            return;
        }
        savedResults = 0;
        DatabaseCallBack.DatabaseInsertResult insertResult = new DatabaseCallBack.DatabaseInsertResult() {
            @Override
            public void onResult(boolean result) {
                Log.v(TAG, "saved params:" + result);
                // both tables are written: tell the wallpaper screen and leave
                if (++savedResults == 2) {
                    sendBroadcast(new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_CROPPED_WALLPAPER_SAVED"));
                    finish();
                }
            }
        };
        DBOperation.insertBitmapMatrixParams(this, getBitmapParams(), insertResult);
        // A fresh list, empty when there are no texts, so the insert is always given a list.
        ArrayList<TextViewParams> listTvParams = new ArrayList<>();
        if (activityListTvParams != null) {
            listTvParams.addAll(activityListTvParams);
        }
        DBOperation.insertListTextParams(this, listTvParams, insertResult);
    }

    private byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

    private void writeFile(File file, byte[] bytes) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
    }

    @Override
    protected void onDestroy() {
        mirrorAPPApplication.removeActivity(this);
        super.onDestroy();
    }
}
