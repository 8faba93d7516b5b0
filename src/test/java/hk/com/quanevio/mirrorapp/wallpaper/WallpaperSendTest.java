/*
 * Drives the wallpaper send and reset flows under Robolectric, with HeadUnitPeer installed as a
 * shadow so the test can read the frames the app writes, filtered by command number, and write
 * replies back. The flow only moves on when the test answers: it writes the acknowledgement frames
 * built by ack, or a result frame. The last test skips the activity and drives a
 * SendingDataHandler directly, capturing its raw output through a listener set on the
 * AOACommunicateListener singleton. tearDown stops the peer after each test.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperScreenTest.clickDialog;
import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperScreenTest.dialogText;
import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperScreenTest.openFromSettingsHome;
import static hk.com.quanevio.mirrorapp.wallpaper.WallpaperScreenTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import hk.com.quanevio.mirrorapp.HeadUnitPeer;
import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;
import hk.com.quanevio.mirrorapp.aoa.listener.AOACommunicateListener;
import hk.com.quanevio.mirrorapp.aoa.listener.AOAServiceListener;
import hk.com.quanevio.mirrorapp.db.SharedPreference;
import hk.com.quanevio.mirrorapp.wallpaper.view.CropedImageView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Sending and resetting the head unit's wallpaper, with the test-side peer as head unit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadUnitPeer.class)
public class WallpaperSendTest {

    @After
    public void tearDown() throws Exception {
        HeadUnitPeer.stop();
    }

    /** Accessory start, then settings home and Sync photo; the name is not known yet. */
    private static WallpaperActivity connectAndOpen() throws Exception {
        HeadUnitPeer.start();
        MirrorAPPApplication app = (MirrorAPPApplication) RuntimeEnvironment.getApplication();
        // The accessory link must already be up here, since the dialogs checked below depend on
        // the peer but not on a device name.
        assertTrue(app.isAoaConnected());
        WallpaperActivity activity = openFromSettingsHome();
        assertEquals(View.GONE, activity.findViewById(R.id.id_send_mark).getVisibility());
        // With no device info answered, the head unit's name is unknown: opening the screen and
        // pressing send both show the not-supported dialog, and the send mark stays hidden.
        String notSupported = activity.getString(R.string.not_support_sync_photo);
        assertEquals(notSupported, dialogText(R.id.id_dialog_content_text).getText().toString());
        clickDialog(R.id.id_dialog_cancel_button);
        activity.findViewById(R.id.id_send).performClick();
        assertEquals(notSupported, dialogText(R.id.id_dialog_content_text).getText().toString());
        clickDialog(R.id.id_dialog_cancel_button);
        return activity;
    }

    /**
     * Writes a frame with flag 0 and command 241 whose payload is the acknowledged command as two
     * big-endian bytes; for example, 160 gives 0x00 0xA0.
     */
    private static void ack(int cmd) throws Exception {
        HeadUnitPeer.write(0, 241, new byte[]{(byte) (cmd >> 8), (byte) cmd});
    }

    /**
     * Polls up to 400 times, with settle(50) each time, until the preview reports its image
     * cropped. It then draws the preview onto a bare Canvas and reports whether the shadow canvas
     * recorded a circle, which these tests take as the sent mark. The draw happens even if
     * cropping never finishes.
     */
    private static boolean markDrawn(CropedImageView preview) throws InterruptedException {
        for (int i = 0; i < 400 && !preview.isImageCropped(); i++) {
            settle(50);
        }
        Canvas canvas = new Canvas();
        preview.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).hasDrawnCircle();
    }

    @Test
    public void sendsHeaderThenOneChunkPerAckAndTheResultSetsTheSentFlag() throws Exception {
        // The fixed seed makes the data repeatable; 150000 bytes split into 64 KiB chunks gives
        // 65536 + 65536 + 18928, so three chunks.
        byte[] wallpaper = new byte[150000];
        new Random(7).nextBytes(wallpaper);
        WallpaperScreenTest.saveWallpaper(RuntimeEnvironment.getApplication(), wallpaper);
        // the head unit names itself while no wallpaper screen is open, then Sync photo is opened
        HeadUnitPeer.start();
        HeadUnitPeer.answerDeviceInfo("Car HU", "{\"brand\":\"Acme\",\"model\":\"X1\"}");
        WallpaperActivity activity = openFromSettingsHome();

        activity.findViewById(R.id.id_send).performClick();
        assertEquals(activity.getString(R.string.processing), dialogText(R.id.id_dialog_content_text).getText().toString());
        // Header payload, read in ByteBuffer's default big-endian order: a short equal to 1, the
        // total length as an int, then the chunk count as a short.
        HeadUnitPeer.Frame header = HeadUnitPeer.read(160, 5000);
        assertEquals(1, header.flag);
        ByteBuffer fields = ByteBuffer.wrap(header.payload);
        assertEquals(1, fields.getShort());
        assertEquals(150000, fields.getInt());
        assertEquals(3, fields.getShort());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Acking the header releases chunk 0, and each later chunk is released only by the ack of
        // the one before; the 200 ms null read inside the loop checks that no second chunk arrives
        // early.
        ack(160);
        for (int i = 0; i < 3; i++) {
            HeadUnitPeer.Frame chunk = HeadUnitPeer.read(161, 5000);
            // Each chunk payload starts with its two-byte index, and the rest is wallpaper data,
            // appended in order so it can be compared with the original.
            assertEquals(i, ByteBuffer.wrap(chunk.payload).getShort());
            received.write(chunk.payload, 2, chunk.payload.length - 2);
            assertNull("one chunk per ack", HeadUnitPeer.read(161, 200));
            ack(161);
        }
        // After the third ack nothing more is sent.
        assertNull(HeadUnitPeer.read(161, 300));
        assertArrayEquals(wallpaper, received.toByteArray());

        CropedImageView preview = activity.findViewById(R.id.id_activity_wallpaper_cropped_iamge_view);
        // Until the head unit reports a result, the preview shows no mark.
        assertFalse(markDrawn(preview));
        // A result frame for command 162 with flag 1 and payload 1; await waits up to 5 s for the
        // stored sent flag to become true.
        HeadUnitPeer.write(1, 162, new byte[]{1});
        HeadUnitPeer.await(SharedPreference::getWallpaperFlagOfSent, 5000);
        assertEquals(View.VISIBLE, dialogText(R.id.id_dialog_title_text).getVisibility());
        assertEquals(activity.getString(R.string.str_sent_doen_title), dialogText(R.id.id_dialog_title_text).getText().toString());
        assertEquals(activity.getString(R.string.str_sent_done), dialogText(R.id.id_dialog_content_text).getText().toString());
        assertTrue(markDrawn(preview));

        // The sent flag is stored in SharedPreference, so a freshly opened screen must draw the
        // mark too.
        activity.finish();
        WallpaperActivity again = openFromSettingsHome();
        assertTrue("still marked after a restart", markDrawn(again.findViewById(R.id.id_activity_wallpaper_cropped_iamge_view)));
    }

    /** The send checks after the connection and the name, in their order: file, then size. */
    @Test
    public void sendChecksFileThenSize() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HeadUnitPeer.start();
        HeadUnitPeer.answerDeviceInfo("HU", "{\"brand\":\"Acme\"}");
        WallpaperActivity activity = openFromSettingsHome();
        // No wallpaper is saved yet, so the file check fails first: send asks for a picture, and
        // confirming starts the photo picker.
        activity.findViewById(R.id.id_send).performClick();
        assertEquals(activity.getString(R.string.str_select_picture), dialogText(R.id.id_dialog_content_text).getText().toString());
        clickDialog(R.id.id_dialog_confirm_button);
        assertEquals(WallpaperSelectPhotoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // One byte over getWallpaperMaxSize passes the file check and fails the size check.
        WallpaperScreenTest.saveWallpaper(app, new byte[new WallpaperConfiguration().getWallpaperMaxSize() + 1]);
        activity.findViewById(R.id.id_send).performClick();
        boolean tooLarge = false;
        // The too-large warning is found by its literal message among every shown AlertDialog, and
        // it counts only if it is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "The size of cropped Wallpaper is too large!"
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                tooLarge = dialog.isShowing();
            }
        }
        assertTrue(tooLarge);
    }

    @Test
    public void resetSendsItsCommandAndTheAckShowsDone() throws Exception {
        // Reset is tried without a device name, since connectAndOpen never answers device info.
        WallpaperActivity activity = connectAndOpen();
        activity.findViewById(R.id.id_reset_default).performClick();
        assertEquals(activity.getString(R.string.str_resume_default), dialogText(R.id.id_dialog_content_text).getText().toString());
        clickDialog(R.id.id_dialog_confirm_button);
        // Reset goes out as command 165 with flag 1 and a one-byte payload; the done text appears
        // only after its ack, so it is polled for up to 5 s.
        HeadUnitPeer.Frame reset = HeadUnitPeer.read(165, 5000);
        assertEquals(1, reset.flag);
        assertEquals(1, reset.payload.length);
        ack(165);
        String done = activity.getString(R.string.str_reset_done);
        HeadUnitPeer.await(() -> done.equals(dialogText(R.id.id_dialog_content_text).getText().toString()), 5000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** 64 KiB chunks, the last one takes the rest; a new wallpaper waits until the last is done. */
    @Test
    public void chunkCountLastChunkAndOneSendAtATime() throws Exception {
        BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        // Every byte array the handler sends is queued in order; the listener is cleared at the
        // end because it sits on a shared singleton.
        AOACommunicateListener.getCommunicateListener().setAOAServiceListener(new AOAServiceListener() {
            @Override
            public void detectDevice() {
            }

            @Override
            public void sendCommunicationData(byte[] data) {
                sent.add(data);
            }
        });
        SendingDataHandler handler = new SendingDataHandler();
        // Each case is {length, expected chunk count, last chunk size}. 150000 gives 3 chunks with
        // 18928 in the last; 131072 is exactly 2 × 65536, so its last chunk is full rather than
        // empty; 10 gives a single chunk of 10.
        int[][] cases = {{150000, 3, 18928}, {131072, 2, 65536}, {10, 1, 10}};
        for (int[] c : cases) {
            assertTrue(handler.setWallpaperBytes(new byte[c[0]], 1));
            // A second wallpaper is refused until setWallpaperDone is called at the end of the
            // case.
            assertFalse("refused while one is in flight", handler.setWallpaperBytes(new byte[5], 1));
            byte[] header = sent.poll(5, TimeUnit.SECONDS);
            // Raw offset 9 holds the count, which sits 6 bytes into the payload (after the 2-byte
            // field and the 4-byte length), so the raw header carries 3 bytes ahead of the
            // payload.
            assertEquals(c[1], ByteBuffer.wrap(header).getShort(9));
            // sendWallpaperData is called once more than there are chunks; the 200 ms poll below
            // shows the extra call sends nothing.
            for (int i = 0; i <= c[1]; i++) {
                handler.sendWallpaperData();
            }
            for (int i = 0; i < c[1]; i++) {
                byte[] chunk = sent.poll(5, TimeUnit.SECONDS);
                // Chunk frames carry 5 bytes besides the data; every chunk but the last holds
                // 65536 data bytes.
                assertEquals(i < c[1] - 1 ? 65536 : c[2], chunk.length - 5);
            }
            assertNull("no chunk past the count", sent.poll(200, TimeUnit.MILLISECONDS));
            // Frees the handler so that the next case's setWallpaperBytes is accepted.
            handler.setWallpaperDone();
        }
        AOACommunicateListener.getCommunicateListener().setAOAServiceListener(null);
    }
}
