/*
 * Checks the wallpaper pick, crop and save flow under Robolectric with native graphics, using a
 * generated red and blue bitmap. The first two tests start from a gallery content uri and from a
 * camera photo written through the file provider. Each follows the intents each screen starts
 * until the crop activity opens, then checks that the crop view loaded that picture. The save test
 * pans the crop view to its limit and saves, then checks the written files, the bitmap params row
 * and the broadcast. It then reopens the crop from the preview to check that the saved position
 * and scale come back.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.lyft.android.scissors2.BitmapParams;
import com.lyft.android.scissors2.CropView;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.DBHelper;
import hk.com.quanevio.mirrorapp.db.DBOperation;
import hk.com.quanevio.mirrorapp.wallpaper.view.CropedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Pick and crop, run from the wallpaper screen with a picture made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperCropTest {

    /**
     * The Robolectric application. Its cache dir holds the test picture, and its shadow content
     * resolver serves the gallery uri.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to locate the files that a save writes; each getter takes the context whose
     * storage it resolves.
     */
    private final WallpaperConfiguration config = new WallpaperConfiguration();

    /** 600x200: the left half red, the right half blue. */
    static Bitmap picture() {
        // Three times wider than high, so the crop view can pan it sideways, which the save test
        // depends on when it asserts a positive x position.
        Bitmap bitmap = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // The clip limits the second drawColor to x 300 to 600. Without it the whole bitmap would
        // turn blue and the left and right checks could not tell the halves apart.
        canvas.clipRect(300, 0, 600, 200);
        canvas.drawColor(Color.BLUE);
        return bitmap;
    }

    static File pictureFile(Application app) throws IOException {
        // The same name as the one WallpaperEditTest writes; each call overwrites the file.
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the decoded pixels keep the
            // exact red and blue.
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs the main looper on until the condition holds: rx runs the database on its io threads,
     * Picasso batches its results for a while.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds, each sleeping 10 ms so other threads progress, then running 50 ms
        // of main-looper time so their posted results are handled. That is about 20 s of real time
        // before giving up.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Reached with the condition still false only when the rounds ran out, and then the test
        // fails here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends one gesture straight to the view, so the coordinates are local to that view. It is a
     * DOWN, five MOVEs 10 ms apart spread evenly, then an UP at 60 ms. For example, from 10 to 590
     * the moves land at 126, 242, 358, 474 and 590.
     */
    static void drag(View view, float fromX, float toX, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Loose thresholds so JPEG and resampling noise still count. A blended pixel near 128 red and
     * 128 blue passes neither isRed nor isBlue.
     */
    static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    @Test
    public void pickFromGalleryOpensTheCropWithTheUri() throws Exception {
        File file = pictureFile(app);
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        wallpaper.findViewById(R.id.id_acvitiy_wallpaper_select_pic).performClick();
        Intent selectIntent = shadowOf(wallpaper).getNextStartedActivity();
        assertEquals(WallpaperSelectPhotoActivity.class.getName(), selectIntent.getComponent().getClassName());

        // The read permission is granted before the select activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WallpaperSelectPhotoActivity select = Robolectric.buildActivity(WallpaperSelectPhotoActivity.class, selectIntent).setup().get();
        select.findViewById(R.id.id_select_photo_gallery_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // the gallery answers with a content uri
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each open gets a new FileInputStream, so every read starts at the beginning of the PNG.
        // The supplier cannot throw a checked exception, so a missing file becomes an
        // AssertionError.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Delivers RESULT_OK for the pick request, with the uri as the data.
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent cropIntent = shadowOf(select).getNextStartedActivity();
        assertEquals(WallpaperCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The uri reaches the crop intent unchanged under PIC_DATA, and the select screen finishes
        // itself.
        assertEquals(uri, cropIntent.getParcelableExtra(WallpaperActivity.PIC_DATA));
        assertTrue(select.isFinishing());

        WallpaperCropActivity crop = Robolectric.buildActivity(WallpaperCropActivity.class, cropIntent).setup().get();
        // A width of 600 means the crop view holds the picture unscaled. Red at x 10 and blue at x
        // 590 show the halves sit the right way round.
        Bitmap shown = ((CropView) crop.findViewById(R.id.id_crop_view)).getImageBitmap();
        assertEquals(600, shown.getWidth());
        assertTrue(isRed(shown.getPixel(10, 100)) && isBlue(shown.getPixel(590, 100)));
    }

    @Test
    public void cameraPhotoOpensTheCropWithItsPath() throws Exception {
        WallpaperSelectPhotoActivity select = Robolectric.buildActivity(WallpaperSelectPhotoActivity.class).setup().get();
        select.findViewById(R.id.id_select_photo_camera_btn).performClick();
        // The permissions the camera button asked for are answered directly, with two grants.
        ShadowActivity.PermissionsRequest request = shadowOf(select).getLastRequestedPermission();
        select.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera writes its photo through the app's file provider
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("hk.com.quanevio.mirrorapp.provider", output.getAuthority());
        // The photo is written through the same provider uri the camera intent carries, as lossy
        // JPEG, so later checks use only sizes.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data intent, so the crop intent's PIC_PATH must come from the
        // output the select screen chose; the test checks that this file is not empty.
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(select).getNextStartedActivity();
        String path = cropIntent.getStringExtra(WallpaperActivity.PIC_PATH);
        assertTrue(new File(path).length() > 0);

        WallpaperCropActivity crop = Robolectric.buildActivity(WallpaperCropActivity.class, cropIntent).setup().get();
        // A height of 200 confirms that the crop view decoded the photo written through the
        // provider.
        assertEquals(200, ((CropView) crop.findViewById(R.id.id_crop_view)).getImageBitmap().getHeight());
    }

    @Test
    public void saveWritesTheFilesRowsAndBroadcastAndThePreviewReopensIt() throws Exception {
        // Built first so that its preview exists when the saved broadcast arrives; it is checked
        // after the save.
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        CropedImageView preview = wallpaper.findViewById(R.id.id_activity_wallpaper_cropped_iamge_view);
        Intent intent = new Intent(wallpaper, WallpaperCropActivity.class)
                .putExtra(WallpaperActivity.PIC_DATA, Uri.fromFile(pictureFile(app)));
        WallpaperCropActivity crop = Robolectric.buildActivity(WallpaperCropActivity.class, intent).setup().get();
        CropView cropView = crop.findViewById(R.id.id_crop_view);

        // a finger drags the picture right as far as it goes: the viewport then shows its red left
        float y = cropView.getHeight() / 2f;
        // The drag covers almost the whole view width at mid-height. The view stops at its limit,
        // which is why the position must equal the horizontal limit and not the distance dragged.
        drag(cropView, 10, cropView.getWidth() - 10, y);
        BitmapParams params = cropView.getBitmapParams();
        assertTrue(params.getPositionX() > 0);
        assertEquals(params.getHorizontalLimit(), params.getPositionX(), 0.01);

        crop.findViewById(R.id.id_crop_save_btn).performClick();
        // The crop screen finishes only once its save work is done, so the looper is polled until
        // then.
        waitFor(crop::isFinishing);

        assertTrue(config.getOriginalWallpaperFile(app).exists());
        assertTrue(config.getCroppedWallpaperFile(app).exists());
        File finalFile = config.getFinalCroppedWallpaperFile(app);
        // The final file is kept within the configured maximum size.
        assertTrue(finalFile.length() <= config.getWallpaperMaxSize());
        Bitmap sent = BitmapFactory.decodeFile(finalFile.getPath());
        // Whatever the source size (600x200 here), the final picture is 800x480. Red at x 100 and
        // at x 600 shows that the viewport held only the red left half.
        assertEquals(800, sent.getWidth());
        assertEquals(480, sent.getHeight());
        assertTrue(isRed(sent.getPixel(100, 240)) && isRed(sent.getPixel(600, 240)));
        // The original keeps the full 600 px source width, not the crop.
        assertEquals(600, BitmapFactory.decodeFile(config.getOriginalWallpaperFile(app).getPath()).getWidth());

        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        // The whole table is read; a single row means one save stores one params row, holding the
        // original width of 600.
        try (Cursor rows = db.query(DBOperation.BITMAP_MATRIX_PARAMS_TABLE_NAME, null, null, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(600, rows.getInt(rows.getColumnIndex(DBOperation.BITMAP_PARAMS_ORIGINAL_BITMAP_WIDTH)));
        }
        db.close();

        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_CROPPED_WALLPAPER_SAVED".equals(i.getAction())));
        // The preview loads the new picture asynchronously after the broadcast, so it is polled.
        waitFor(preview::isImageCropped);

        // tapping the preview edits the saved original again, placed as it was saved
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        preview.performClick();
        Intent again = shadowOf(wallpaper).getNextStartedActivity();
        assertEquals(WallpaperCropActivity.class.getName(), again.getComponent().getClassName());
        // With no PIC_DATA extra, the crop screen must load the saved original and its params by
        // itself.
        assertFalse(again.hasExtra(WallpaperActivity.PIC_DATA));
        WallpaperCropActivity reopened = Robolectric.buildActivity(WallpaperCropActivity.class, again).setup().get();
        CropView reopenedView = reopened.findViewById(R.id.id_crop_view);
        // The restored params arrive asynchronously, so the test waits for a positive x position
        // before comparing.
        waitFor(() -> reopenedView.getBitmapParams().getPositionX() > 0);
        // Compared against the params read from the first crop view right after the drag.
        assertEquals(params.getPositionX(), reopenedView.getBitmapParams().getPositionX(), 0.01);
        assertEquals(params.getScale(), reopenedView.getBitmapParams().getScale(), 0.0001);
    }
}
