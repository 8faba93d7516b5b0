/*
 * Tests the wallpaper screen reached through the settings home button, with no head unit
 * connected. Each test first puts in place the files and database rows the screen reads. It then
 * checks the preview, the delete button, the dialog texts and the FAQ fragment those dialogs open.
 * Background loading is awaited with settle loops that sleep on the test thread while advancing
 * the main looper. The dialog helpers act on the most recently shown dialog.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.DBHelper;
import hk.com.quanevio.mirrorapp.db.DBOperation;
import hk.com.quanevio.mirrorapp.settings.SettingsActivity;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionFragment;
import hk.com.quanevio.mirrorapp.wallpaper.view.CropedImageView;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The wallpaper screen opened from the settings home: show, the send checks, reset and delete. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperScreenTest {

    private Context app;
    private final WallpaperConfiguration config = new WallpaperConfiguration();

    @Before
    public void setUp() {
        // Set before every test; config resolves its files against it.
        app = RuntimeEnvironment.getApplication();
    }

    /** Settings home, "Sync photo", and the activity that it starts. */
    static WallpaperActivity openFromSettingsHome() {
        // The screen is opened with the intent the settings button actually started, so any extras
        // it adds reach the activity.
        SettingsActivity home = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        home.findViewById(R.id.id_sync_photo_btn).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WallpaperActivity.class, next).setup().get();
    }

    /** Runs the main looper, with time passing, while background threads finish their part. */
    static void settle(long millis) throws InterruptedException {
        // Each 50 ms step sleeps 50 ms of real time and runs 250 ms of looper time; settle(50) is
        // one such step.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
    }

    /** Writes a real 800x480 JPEG as the cropped wallpaper and the given bytes as the final one. */
    static void saveWallpaper(Context context, byte[] finalBytes) throws Exception {
        WallpaperConfiguration config = new WallpaperConfiguration();
        // Written through the desktop ImageIO, so a black 800x480 JPEG exists without Android's
        // encoder. The final file takes the raw bytes given, which need not be an image.
        ImageIO.write(new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB), "jpg",
                config.getCroppedWallpaperFile(context));
        try (FileOutputStream out = new FileOutputStream(config.getFinalCroppedWallpaperFile(context))) {
            out.write(finalBytes);
        }
    }

    static TextView dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing.
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Runs the work the click posted, such as dismissing the dialog or adding a fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSavedWallpaperAtHeadUnitAspectAndEnablesDelete() throws Exception {
        saveWallpaper(app, new byte[10]);
        WallpaperActivity activity = openFromSettingsHome();
        CropedImageView preview = activity.findViewById(R.id.id_activity_wallpaper_cropped_iamge_view);
        // At most 400 settle rounds, about 20 s of real time, while the preview loads.
        for (int i = 0; i < 400 && !preview.isImageCropped(); i++) {
            settle(50);
        }
        assertTrue("Picasso put the picture into the preview", preview.isImageCropped());
        assertEquals(800, preview.getDrawable().getIntrinsicWidth());
        assertEquals(480, preview.getDrawable().getIntrinsicHeight());
        // The preview is sized to the 800:480 ratio with integer division; for example, a width of
        // 1000 gives a height of 600.
        assertEquals(preview.getLayoutParams().width * 480 / 800, preview.getLayoutParams().height);
        assertTrue(activity.findViewById(R.id.id_delete).isEnabled());
        // no head unit: the send button is grey and the not-connected mark shows
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_send_mark).getVisibility());
    }

    @Test
    public void withoutWallpaperDeleteIsDisabledAndPreviewEmpty() {
        WallpaperActivity activity = openFromSettingsHome();
        CropedImageView preview = activity.findViewById(R.id.id_activity_wallpaper_cropped_iamge_view);
        assertFalse(preview.isImageCropped());
        Button delete = activity.findViewById(R.id.id_delete);
        assertFalse(delete.isEnabled());
        delete.performClick();
        // No dialog was shown during this test, so the latest one is null.
        assertNull("nothing to delete, nothing asked", ShadowDialog.getLatestDialog());
    }

    @Test
    public void sendWithoutHeadUnitOffersFaqSix() {
        WallpaperActivity activity = openFromSettingsHome();
        activity.findViewById(R.id.id_send).performClick();
        assertEquals(activity.getString(R.string.sync_not_available), dialogText(R.id.id_dialog_content_text).getText().toString());
        clickDialog(R.id.id_dialog_confirm_button);
        assertFaqShown(activity, 6, R.string.faq_question_seven);
    }

    @Test
    public void resetWithoutHeadUnitOffersFaqFive() {
        WallpaperActivity activity = openFromSettingsHome();
        activity.findViewById(R.id.id_reset_default).performClick();
        assertEquals(activity.getString(R.string.sync_not_available), dialogText(R.id.id_dialog_content_text).getText().toString());
        assertEquals(activity.getString(R.string.how), dialogText(R.id.id_dialog_confirm_button).getText().toString());
        clickDialog(R.id.id_dialog_confirm_button);
        assertFaqShown(activity, 5, R.string.faq_question_six);
    }

    private static void assertFaqShown(WallpaperActivity activity, int position, int question) {
        // Looks up the fragment by tag, then checks its position argument and that its view sits
        // directly in the wallpaper container. Finally it checks that the content text is the
        // expected question string.
        Fragment faq = activity.getFragmentManager().findFragmentByTag("QuestionFourFragment");
        assertTrue(faq instanceof QuestionFragment);
        assertEquals(position, faq.getArguments().getInt(QuestionFragment.EXTRA_FAQ_POSITION));
        assertEquals(activity.findViewById(R.id.id_wallpaper_container), faq.getView().getParent());
        assertEquals(activity.getString(question),
                ((TextView) faq.getView().findViewById(R.id.id_faq_content_text)).getText().toString());
    }

    @Test
    public void deleteAsksThenRemovesFilesRowsAndPreview() throws Exception {
        saveWallpaper(app, new byte[10]);
        // Creates an empty original file, so the delete has all three files to remove.
        new FileOutputStream(config.getOriginalWallpaperFile(app)).close();
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Each table gets one row with a single column set; the delete must empty both.
        db.execSQL("INSERT INTO " + DBOperation.TEXT_PARAMS_TABLE_NAME + " (text_params_content) VALUES (?)", new Object[]{"hi"});
        db.execSQL("INSERT INTO " + DBOperation.BITMAP_MATRIX_PARAMS_TABLE_NAME + " (bitmap_blur_degree) VALUES (?)", new Object[]{3});
        db.close();
        WallpaperActivity activity = openFromSettingsHome();
        CropedImageView preview = activity.findViewById(R.id.id_activity_wallpaper_cropped_iamge_view);
        for (int i = 0; i < 400 && !preview.isImageCropped(); i++) {
            settle(50);
        }
        assertTrue(preview.isImageCropped());

        activity.findViewById(R.id.id_delete).performClick();
        assertEquals(activity.getString(R.string.dialog_delete_content), dialogText(R.id.id_dialog_content_text).getText().toString());
        // Cancel must leave the saved files as they were.
        clickDialog(R.id.id_dialog_cancel_button);
        assertTrue("cancel keeps it", config.getCroppedWallpaperFile(app).exists());

        activity.findViewById(R.id.id_delete).performClick();
        clickDialog(R.id.id_dialog_confirm_button);
        // Waits until the preview is cleared and both tables are empty, within 400 settle rounds.
        for (int i = 0; i < 400 && (preview.isImageCropped() || rows() > 0); i++) {
            settle(50);
        }
        assertFalse(config.getCroppedWallpaperFile(app).exists());
        assertFalse(config.getFinalCroppedWallpaperFile(app).exists());
        assertFalse(config.getOriginalWallpaperFile(app).exists());
        assertEquals(0, rows());
        assertFalse(preview.isImageCropped());
        assertFalse(activity.findViewById(R.id.id_delete).isEnabled());
    }

    private long rows() {
        // Opens and closes its own database each time and adds the row counts of the two tables.
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        long rows = android.database.DatabaseUtils.queryNumEntries(db, DBOperation.TEXT_PARAMS_TABLE_NAME)
                + android.database.DatabaseUtils.queryNumEntries(db, DBOperation.BITMAP_MATRIX_PARAMS_TABLE_NAME);
        db.close();
        return rows;
    }
}
