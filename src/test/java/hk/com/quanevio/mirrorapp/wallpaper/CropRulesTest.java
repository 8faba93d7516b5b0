/*
 * Checks the crop rules under native graphics. The first test opens WallpaperCropActivity on the
 * picture file supplied by WallpaperCropTest, then checks the CropView viewport's aspect and
 * centring, the starting fit, where a pushed image is held and the zoom limits, judging crops by
 * their pixel colours. The other tests round-trip BitmapParams and TextViewParams through
 * DBOperation. Its answers arrive through callbacks, so each step waits with waitFor before
 * reading them.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperCropTest.isBlue;
import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperCropTest.isRed;
import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperCropTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.lyft.android.scissors2.BitmapParams;
import com.lyft.android.scissors2.CropView;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.DBOperation;
import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the crop rests on: the viewport's geometry and the database round trip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewportHasTheHeadUnitAspectAndCropsWhatItFrames() throws Exception {
        // PIC_DATA carries the picture as a file URI, which the crop activity loads during setup.
        Intent intent = new Intent(app, WallpaperCropActivity.class)
                .putExtra(WallpaperActivity.PIC_DATA, Uri.fromFile(WallpaperCropTest.pictureFile(app)));
        WallpaperCropActivity crop = Robolectric.buildActivity(WallpaperCropActivity.class, intent).setup().get();
        CropView cropView = crop.findViewById(R.id.id_crop_view);
        Rect viewport = cropView.getViewport();
        // The viewport keeps an 800:480 aspect, about 1.667, within 0.02, and sits centred in the
        // view within a pixel.
        assertEquals(800 / 480f, viewport.width() / (float) viewport.height(), 0.02);
        assertEquals(cropView.getWidth() / 2f, viewport.exactCenterX(), 1);
        assertEquals(cropView.getHeight() / 2f, viewport.exactCenterY(), 1);

        // at the start the 600x200 picture is centred and just covers the viewport's height
        BitmapParams start = cropView.getBitmapParams();
        // The starting scale makes the 200 px height fill the viewport: a viewport 480 high gives
        // 2.4.
        assertEquals(viewport.height() / 200f, start.getScale(), 0.0001);
        Bitmap centred = cropView.crop(80, 48);
        // The 80x48 crop keeps the viewport's aspect; red at x=30 and blue at x=50 show the
        // picture's centre lies between them.
        assertTrue(isRed(centred.getPixel(30, 24)) && isBlue(centred.getPixel(50, 24)));

        // zoomed in twice and pushed past its left edge: held where the viewport stays covered
        BitmapParams params = new BitmapParams();
        params.setScale(start.getScale() * 2);
        // A far-off positionX; the view must pull it back rather than keep it.
        params.setPositionX(10000);
        cropView.setBitmapParams(params);
        BitmapParams held = cropView.getBitmapParams();
        assertEquals(start.getScale() * 2, held.getScale(), 0.0001);
        // Held at half the overhang: the viewport 800 wide and a scale of 4.8 give 600 * 4.8 =
        // 2880, and (2880 - 800) / 2 = 1040, which puts the picture's left edge on the viewport's
        // left edge.
        assertEquals((600 * held.getScale() - viewport.width()) / 2, held.getPositionX(), 0.01);
        Bitmap left = cropView.crop(80, 48);
        // Opposite corners both red show the crop now lies wholly in the picture's left part.
        assertTrue(isRed(left.getPixel(0, 0)) && isRed(left.getPixel(79, 47)));

        // the zoom stays between covering the viewport and four times that
        params.setScale(start.getScale() * 100);
        cropView.setBitmapParams(params);
        // A hundredfold zoom is cut to four times the covering scale.
        assertEquals(start.getScale() * 4, cropView.getBitmapParams().getScale(), 0.0001);
        params.setScale(0.001f);
        cropView.setBitmapParams(params);
        // A tiny scale is raised to the covering scale, so the picture never leaves gaps in the
        // viewport.
        assertEquals(start.getScale(), cropView.getBitmapParams().getScale(), 0.0001);
    }

    private BitmapParams queryBitmapParams() throws InterruptedException {
        AtomicReference<BitmapParams> result = new AtomicReference<>();
        // Records the thread of each answer; the copy-on-write list lets the answering thread add
        // while the test thread reads.
        List<Thread> answers = new CopyOnWriteArrayList<>();
        DBOperation.queryCroppedBitmapMatrixParams(app, p -> {
            result.set(p);
            answers.add(Thread.currentThread());
        });
        waitFor(() -> !answers.isEmpty());
        // The pause and the looper idle give a second, unwanted answer the chance to arrive before
        // the count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // one answer, on the main thread, with a row or without
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), answers);
        return result.get();
    }

    private void insert(BitmapParams params) throws InterruptedException {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        DBOperation.insertBitmapMatrixParams(app, params, saved::set);
        // Waits until the callback reports TRUE, so the next step sees the row written.
        waitFor(() -> Boolean.TRUE.equals(saved.get()));
    }

    @Test
    public void bitmapParamsComeBackFromTheOneRowKept() throws Exception {
        BitmapParams params = new BitmapParams();
        params.setPositionX(12.5f);
        params.setPositionY(-3.25f);
        params.setScale(1.5f);
        params.setMinimumScale(0.5f);
        params.setMiddleScale(1.25f);
        params.setMaximumScale(2f);
        params.setHorizontalLimit(12.7f);
        params.setVerticalLimit(4f);
        params.setBitmapWidth(600);
        params.setBitmapHeight(200);
        params.setOriginalBitmapWidth(1200);
        params.setOriginalBitmapHeight(400);
        params.setScaleType(CropView.ScaleType.FIT_CENTER);
        params.setRotateDegree(90);
        params.setBlurDegree(3);
        // Two inserts that differ only in blur; reading back 7 shows the second replaced the first
        // instead of adding a row.
        insert(params);
        params.setBlurDegree(7);
        insert(params);

        BitmapParams read = queryBitmapParams();
        assertEquals(12.5f, read.getPositionX(), 0);
        assertEquals(-3.25f, read.getPositionY(), 0);
        assertEquals(1.5f, read.getScale(), 0);
        assertEquals(0.5f, read.getMinimumScale(), 0);
        assertEquals(1.25f, read.getMiddleScale(), 0);
        assertEquals(2f, read.getMaximumScale(), 0);
        // the limits are read back as whole numbers
        assertEquals(12f, read.getHorizontalLimit(), 0);
        assertEquals(4f, read.getVerticalLimit(), 0);
        assertEquals(Arrays.asList(600, 200, 1200, 400), Arrays.asList(read.getBitmapWidth(),
                read.getBitmapHeight(), read.getOriginalBitmapWidth(), read.getOriginalBitmapHeight()));
        assertEquals(CropView.ScaleType.FIT_CENTER, read.getScaleType());
        assertEquals(90, read.getRotateDegree());
        assertEquals(7, read.getBlurDegree());

        AtomicReference<Boolean> deleted = new AtomicReference<>();
        DBOperation.deleteBitmapParams(app, deleted::set);
        waitFor(() -> Boolean.TRUE.equals(deleted.get()));
        // After the delete, the query still answers once on the main thread, with null.
        assertNull(queryBitmapParams());
    }

    /**
     * left drives both x and the rect, which is 100 x 50 to match the width and height set below.
     */
    private static TextViewParams text(String content, boolean bold, int left) {
        TextViewParams params = new TextViewParams();
        params.setContent(content);
        params.setTag("tag_" + content);
        params.setX(left);
        params.setY(30.5f);
        params.setTextSize(48f);
        params.setTextSizeMax(60f);
        params.setWidth(100);
        params.setHeight(50);
        params.setColor(0xFF00C3FF);
        params.setColorStyle(1);
        params.setRotation(15f);
        params.setScale(1.25f);
        // TextFontParams is an inner class, so it is created through the params instance.
        TextViewParams.TextFontParams font = params.new TextFontParams();
        font.setBold(bold);
        font.setLine(true);
        params.setTextFontParams(font);
        params.setRect(new Rect(left, 30, left + 100, 80));
        return params;
    }

    private ArrayList<TextViewParams> saveAndReadTexts(TextViewParams... texts) throws InterruptedException {
        AtomicReference<Boolean> saved = new AtomicReference<>();
        // Copied into an ArrayList, the type the insert call takes.
        DBOperation.insertListTextParams(app, new ArrayList<>(Arrays.asList(texts)), saved::set);
        // Waits for any answer, true or false, before querying, so the read sees this save.
        waitFor(() -> saved.get() != null);
        AtomicReference<ArrayList<TextViewParams>> read = new AtomicReference<>();
        DBOperation.queryListTextParams(app, read::set);
        waitFor(() -> read.get() != null);
        return read.get();
    }

    @Test
    public void textParamsComeBackAsTheLastListSaved() throws Exception {
        // Two entries with different bold and left values, so their order and fields can be told
        // apart.
        ArrayList<TextViewParams> read = saveAndReadTexts(text("hello", true, 10), text("world", false, 200));
        assertEquals(2, read.size());
        TextViewParams first = read.get(0);
        assertEquals("hello", first.getContent());
        assertEquals("tag_hello", first.getTag());
        assertEquals(10f, first.getX(), 0);
        assertEquals(30.5f, first.getY(), 0);
        assertEquals(48f, first.getTextSize(), 0);
        assertEquals(60f, first.getTextSizeMax(), 0);
        assertEquals(100, first.getWidth());
        assertEquals(50, first.getHeight());
        assertEquals(0xFF00C3FF, first.getColor());
        assertEquals(1, first.getColorStyle());
        assertEquals(15f, first.getRotation(), 0);
        assertEquals(1.25f, first.getScale(), 0);
        assertTrue(first.getTextFontParams().isBold() && first.getTextFontParams().isLine());
        // Italic is never set and reads back false; the second entry's bold stays false.
        assertTrue(!first.getTextFontParams().isItalic() && !read.get(1).getTextFontParams().isBold());
        assertEquals(new Rect(10, 30, 110, 80), first.getRect());

        // a later save replaces the list as a whole
        read = saveAndReadTexts(text("again", false, 0));
        // A single-entry save leaves one entry, so the earlier two are gone, not merged.
        assertEquals(1, read.size());
        assertEquals("again", read.get(0).getContent());
    }
}
