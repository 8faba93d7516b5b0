/*
 * Tests blur and text editing on the crop screen under Robolectric with native graphics. open
 * writes a generated bitmap to the cache and starts the crop activity with it. click, tap, drag
 * and touch drive the screen, each followed by a fixed amount of main-looper time so that posted
 * work runs. The soft keyboard is imitated by shrinking the default display from SCREEN_HEIGHT,
 * and addText relies on the keyboard going up and then down to commit a text. save clicks the crop
 * save, waits for the activity to finish and decodes the cropped file. range, redLetters and
 * previewRow turn pixels into numbers for the asserts. The crop field holds the screen under test
 * and is replaced whenever a test reopens it.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.DBOperation;
import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;
import hk.com.quanevio.mirrorapp.wallpaper.listener.DatabaseCallBack;
import hk.com.quanevio.mirrorapp.wallpaper.view.EditRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Blur and text: WallpaperCropActivity opened with a picture made here; its blur and text
 * buttons open WallpaperEditFragment, and its save writes what the fragment made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEditTest {

    /**
     * The display height with no keyboard shown; keyboard(h) sets it to 470 - h.
     */
    private static final int SCREEN_HEIGHT = 470;

    /**
     * The activity under test; every helper except the static pixel ones reads it.
     */
    private WallpaperCropActivity crop;

    @Test
    public void blurChangesTheSavedPixelsAndResetRestoresThePreview() throws Exception {
        // black and white stripes, 20 px each: unblurred a row spans 0 to 255, blurred it greys
        Bitmap stripes = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        // White goes down first. Each clipOutRect then removes x+20 to x+40 from the clip, so the
        // black that follows fills only columns x to x+19. Columns 0 to 19 are black, 20 to 39
        // white, and so on across 800 px.
        Canvas canvas = new Canvas(stripes);
        canvas.drawColor(Color.WHITE);
        for (int x = 0; x < 800; x += 40) {
            canvas.clipOutRect(x + 20, 0, x + 40, 480);
        }
        canvas.drawColor(Color.BLACK);
        open(stripes);
        click(R.id.id_crop_blur_btn);
        SeekBar seekBar = crop.findViewById(R.id.id_blur_seekbar);
        int[] before = previewRow();
        // Measured on the green channel, an unblurred row of black and white spans nearly 255.
        assertTrue(range(before) > 200);

        // A tap at 99% of the seek bar's width sets progress 24, and the preview row then flattens
        // to a range under 120.
        tap(seekBar, 0.99f);
        assertEquals(24, seekBar.getProgress());
        assertTrue(range(previewRow()) < 120);

        // Here the function button resets the blur. Progress returns to 0 and the preview row
        // matches the unblurred pixels exactly, not just closely.
        click(R.id.id_function_btn);
        assertEquals(0, seekBar.getProgress());
        assertArrayEquals(before, previewRow());

        tap(seekBar, 0.99f);
        click(R.id.id_save_btn);
        Bitmap saved = save();
        int[] row = new int[saved.getWidth() / 2];
        // Samples half the saved width from a quarter in, through the middle row; for 800 px that
        // is 400 pixels from x 200. A range under 100 shows that the blur reached the saved file.
        saved.getPixels(row, 0, row.length, saved.getWidth() / 4, saved.getHeight() / 2, row.length, 1);
        assertTrue(range(row) < 100);
    }

    @Test
    public void textAddedColouredMadeBoldEditedAndMovedShowsInTheSavedPicture() throws Exception {
        openBlue();
        click(R.id.id_crop_text_btn);
        addText("Hello");
        EditRelativeLayout layer = crop.findViewById(R.id.id_edit_relative_layout);
        TextView text = layer.getTextViews().get(0);

        ViewGroup params = crop.findViewById(R.id.edit_text_params_layout);
        params.getChildAt(4).performClick(); // red
        params.getChildAt(0).performClick(); // the font popup
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(1222).performClick(); // bold
        popup.findViewById(1227).performClick(); // right
        idle(100);
        assertTrue(text.getTypeface().isBold());
        assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        int[] at = centre(text);
        // A drag that starts and ends on the same point acts as a tap.
        drag(at[0], at[1], at[0], at[1]); // a tap on the picked text opens it again
        assertEquals("Hello", ((EditText) crop.findViewById(R.id.id_edit_text)).getText().toString());
        // Appended to the reopened input, so the same text view becomes "Hello you" instead of a
        // second text being added.
        addText(" you");
        assertEquals("Hello you", text.getText().toString());

        at = centre(text);
        // Moves the text 80 px left and 40 px up in four steps before saving.
        drag(at[0], at[1], at[0] - 80, at[1] - 40);
        click(R.id.id_save_btn);
        Bitmap saved = save();

        // the red letters lie up and left of the middle, where the text was dropped
        long[] red = redLetters(saved);
        // More than 100 red pixels, with their mean position in the top-left 40% of the picture on
        // both axes.
        assertTrue(red[0] > 100);
        assertTrue(red[1] < saved.getWidth() * 0.4);
        assertTrue(red[2] < saved.getHeight() * 0.4);

        List<TextViewParams> stored = storedTexts();
        assertEquals(1, stored.size());
        assertEquals("Hello you", stored.get(0).getContent());
        assertEquals(Color.RED, stored.get(0).getColor());
        assertTrue(stored.get(0).getTextFontParams().isBold());

        // reopened, the database answering before the first layout, and saved again as it is
        ActivityController<WallpaperCropActivity> reopened = Robolectric.buildActivity(WallpaperCropActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WallpaperCropActivity.class)).create();
        crop = reopened.get();
        waitFor(() -> crop.getActivityListTvParams() != null);
        reopened.start().postCreate(null).resume().visible();
        idle(100);
        // Saved again with no edits. The red count may differ by a tenth and the mean position by
        // 6 px.
        long[] again = redLetters(save());
        // within two screen pixels (2.8 each here): the right alignment is not stored, it comes back left
        assertEquals(red[0], again[0], red[0] * 0.1);
        assertEquals(red[1], again[1], 6);
        assertEquals(red[2], again[2], 6);

        // opened again with no picture, as a tap on the preview does, it edits the saved texts
        crop = Robolectric.buildActivity(WallpaperCropActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WallpaperCropActivity.class)).setup().get();
        waitFor(() -> crop.getActivityListTvParams() != null);
        click(R.id.id_crop_text_btn);
        layer = crop.findViewById(R.id.id_edit_relative_layout);
        assertEquals("Hello you", layer.getTextViews().get(0).getText().toString());
    }

    @Test
    public void textDraggedOntoTheDeleteAreaIsRemoved() throws Exception {
        openBlue();
        click(R.id.id_crop_text_btn);
        addText("Bye");
        EditRelativeLayout layer = crop.findViewById(R.id.id_edit_relative_layout);
        int[] at = centre(layer.getTextViews().get(0));
        View deleteArea = crop.findViewById(R.id.id_delete_layout);

        // Every event shares one down time, so they form one gesture. The first 30 px move shows
        // the delete area; the gesture then ends on its centre.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(down, MotionEvent.ACTION_MOVE, at[0], at[1] + 30);
        assertEquals(View.VISIBLE, deleteArea.getVisibility());
        int[] target = centre(deleteArea);
        touch(down, MotionEvent.ACTION_MOVE, target[0], target[1]);
        touch(down, MotionEvent.ACTION_UP, target[0], target[1]);

        // The text is gone from both the layer's list and its children, and the delete area hides
        // again.
        assertEquals(0, layer.getTextViews().size());
        assertEquals(0, layer.getChildCount());
        assertEquals(View.GONE, deleteArea.getVisibility());
    }

    @Test
    public void anEleventhTextIsRefused() throws Exception {
        openBlue();
        click(R.id.id_crop_text_btn);
        for (int i = 0; i < 10; i++) {
            // From the second text on, the function button starts a new text before typing.
            if (i > 0) {
                click(R.id.id_function_btn);
            }
            addText("T" + i);
        }
        EditRelativeLayout layer = crop.findViewById(R.id.id_edit_relative_layout);
        assertEquals(10, layer.getTextViews().size());

        // An eleventh start leaves the input hidden, and the count stays at 10.
        click(R.id.id_function_btn);
        assertEquals(View.GONE, crop.findViewById(R.id.id_edit_text_layout).getVisibility());
        assertEquals(10, layer.getTextViews().size());
    }

    @Test
    public void theInputKeepsFiveLinesAndAHundredCharacters() throws Exception {
        openBlue();
        click(R.id.id_crop_text_btn);
        EditText input = crop.findViewById(R.id.id_edit_text);
        Editable text = input.getText();
        text.append("1\n2\n3\n4\n5");
        // Raising the keyboard shows the popup that holds the character count.
        keyboard(300);
        TextView count = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_count_text);

        text.append("\n"); // a sixth line typed at the end
        assertEquals("1\n2\n3\n4\n5", input.getText().toString());
        // Five digits and four newlines give 9 characters.
        assertEquals("9/100", count.getText().toString());
        // Inserting "x\n" after the first character would make a sixth line. Only the newline is
        // dropped, so the "x" stays.
        input.getText().insert(1, "x\n"); // in the middle: only the last character typed goes
        assertEquals("1x\n2\n3\n4\n5", input.getText().toString());
        input.getText().replace(0, input.length(), "a\nb\nc\nd\ne\nf"); // pasted over all
        // A six-line paste is cut back to its first five lines, and the trailing "\nf" goes.
        assertEquals("a\nb\nc\nd\ne", input.getText().toString());
        assertEquals(5, input.getLineCount());

        // A 120-character string of 'i', built by replacing the NULs of a new char array, is cut
        // back to the 100-character limit.
        input.getText().replace(0, input.length(), new String(new char[120]).replace('\0', 'i'));
        assertEquals(100, input.length());
        assertEquals("100/100", count.getText().toString());
    }

    private void openBlue() throws Exception {
        // A plain blue picture, which never passes the red test in redLetters, so only red text is
        // counted.
        Bitmap blue = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        open(blue);
    }

    private void open(Bitmap picture) throws Exception {
        // The same file is overwritten on each call and passed as a file uri under PIC_DATA.
        // setup() runs the activity up to resumed.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperCropActivity.class)
                .putExtra(WallpaperActivity.PIC_DATA, Uri.fromFile(file));
        crop = Robolectric.buildActivity(WallpaperCropActivity.class, intent).setup().get();
        idle(100);
    }

    private void click(int id) {
        crop.findViewById(id).performClick();
        // Each click is followed by 600 ms of looper time so that delayed work started by the
        // click runs before the next step.
        idle(600);
    }

    /** Types the text into the shown input, then the keyboard comes up and goes down: the text is added. */
    private void addText(String value) {
        ((EditText) crop.findViewById(R.id.id_edit_text)).getText().append(value);
        keyboard(300);
        keyboard(0);
    }

    /** The soft keyboard takes its height off the window's visible frame (0: it went down). */
    private void keyboard(int height) {
        // The display height is set, then the decor view is relaid out so that the window sees the
        // new frame.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(SCREEN_HEIGHT - height);
        crop.getWindow().getDecorView().requestLayout();
        idle(100);
    }

    /** The crop screen's save; the cropped file it wrote, once both tables are written. */
    private Bitmap save() throws Exception {
        click(R.id.id_crop_save_btn);
        waitFor(crop::isFinishing);
        // Returns the cropped file, not the final one, decoded at whatever size it was written.
        return BitmapFactory.decodeFile(new WallpaperConfiguration().getCroppedWallpaperFile(crop).getPath());
    }

    /** The count of red pixels and their mean x and y. */
    private static long[] redLetters(Bitmap saved) {
        // When no pixel matches, the count is 0 and both means are reported as 0 instead of
        // dividing by zero.
        long sumX = 0, sumY = 0, count = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int p = saved.getPixel(x, y);
                // Red above 150 and blue below 100; the blue background and white pixels both fail
                // this.
                if (Color.red(p) > 150 && Color.blue(p) < 100) {
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        return new long[]{count, count == 0 ? 0 : sumX / count, count == 0 ? 0 : sumY / count};
    }

    private List<TextViewParams> storedTexts() throws Exception {
        List<TextViewParams> result = new ArrayList<>();
        // The callback fills the list; an empty result is never returned, because the wait below
        // fails the test instead.
        DBOperation.queryListTextParams(crop, new DatabaseCallBack.DatabaseQueryListTextParams() {
            @Override
            public void returnResult(ArrayList<TextViewParams> list) {
                result.addAll(list);
            }
        });
        waitFor(() -> !result.isEmpty());
        return result;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 20 ms sleep plus 20 ms of looper time, about 20 s of real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The preview's row through the middle of the viewport, inside it. */
    private int[] previewRow() {
        View preview = crop.findViewById(R.id.id_wallpaper_edit_view);
        // The preview view is drawn into a bitmap of its own size, so the pixels are the ones on
        // screen.
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        Rect viewport = crop.getSquareOverlay();
        int[] row = new int[viewport.width() - 10];
        // The row starts 5 px inside the viewport's left edge and ends 5 px before its right, on
        // the viewport's middle line.
        shown.getPixels(row, 0, row.length, viewport.left + 5, viewport.centerY(), row.length, 1);
        return row;
    }

    private static int range(int[] row) {
        // Only the green channel is compared: black gives 0, white 255. An empty row would return
        // -255.
        int min = 255, max = 0;
        for (int p : row) {
            min = Math.min(min, Color.green(p));
            max = Math.max(max, Color.green(p));
        }
        return max - min;
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen position plus half the size gives the view's centre in screen coordinates.
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private void tap(View view, float fraction) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The tap lands at the given fraction of the view's width, halfway down.
        float x = at[0] + view.getWidth() * fraction;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Four evenly spaced moves between the down and the up points.
        for (int step = 1; step <= 4; step++) {
            touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
        }
        touch(down, MotionEvent.ACTION_UP, toX, toY);
    }

    private void touch(long downTime, int action, float x, float y) {
        // The down time is shared and the event time is now. Events go through the activity, so
        // they reach whichever view lies under the point. Each event is recycled after dispatch
        // and followed by 50 ms of looper time.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        crop.dispatchTouchEvent(event);
        event.recycle();
        idle(50);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
