/*
 * Runs the app's accessory mirroring end to end under Robolectric. Each test starts the app
 * through HeadUnitPeer, which gives the app one end of a socket as the accessory and keeps the
 * other. The test writes "ar" frames to the app, reads the app's "AR" frames by command, and looks
 * up the broadcasts the app sent with last. Timed steps happen only when the main looper is idled
 * for a set span, so each test idles first and reads after. tearDown stops the peer after every
 * test, and ReleasingCodec records each codec the app releases.
 */
package hk.com.quanevio.mirrorapp;

import static hk.com.quanevio.mirrorapp.HeadUnitPeer.await;
import static hk.com.quanevio.mirrorapp.HeadUnitPeer.field;
import static hk.com.quanevio.mirrorapp.HeadUnitPeer.last;
import static hk.com.quanevio.mirrorapp.HeadUnitPeer.name;
import static hk.com.quanevio.mirrorapp.HeadUnitPeer.read;
import static hk.com.quanevio.mirrorapp.HeadUnitPeer.write;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hk.com.quanevio.mirrorapp.HeadUnitPeer.Frame;
import hk.com.quanevio.mirrorapp.aoa.AoaMirrorService;
import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;
import hk.com.quanevio.mirrorapp.db.SharedPreference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Mirroring from the accessory start, with Robolectric as the system and HeadUnitPeer as the head
 * unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HeadUnitPeer.class, AoaMirrorTest.ReleasingCodec.class})
public class AoaMirrorTest {

    // Shared prefix of the app's broadcast actions; each broadcast carries its value in an extra
    // keyed by its own action.
    private static final String G = "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_";
    private static final String AOA = G + "ON_AOA_CONNECTION_STATE_CHANGED";
    private static final String MAC = G + "ON_RECEIVED_BT_MAC_ADDRESS";
    // Six address bytes and then a flag byte, which come back as "0A:1B:2C:3D:4E:5F" and
    // ON_BT_AUTO_CONNECTION_FLAG 1.
    private static final byte[] MAC_PAYLOAD = {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 1};

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Destroys the service and closes the peer's socket end, so the next test's start opens a
        // fresh connection.
        HeadUnitPeer.stop();
    }

    // Connect, and the update check on an accessory launch
    @Test
    public void accessoryStartOpensAccessoryAndSendsRequests() throws Exception {
        HeadUnitPeer.start();
        MainActivity main = HeadUnitPeer.activity.get();
        // Right after start, the service runs in the foreground, one service binding exists, the
        // wake lock is held and the connection broadcast says true.
        assertNotNull(shadowOf(HeadUnitPeer.service.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(main.mWakeLock.isHeld());
        assertTrue(last(AOA).getBooleanExtra(AOA, false));
        assertTrue(((MirrorAPPApplication) app).isAoaConnected());
        // The update check answered "no update": no update flow was started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Moving the clock 500 ms on lets MainActivity ask for screen capture, with request code
        // 2000.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(2000, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Screen info, cmd 6, is sent flagged. Its payload traced: 1, then 0x0140 = 320 and 0x01D6
        // = 470 as big-endian two-byte values, then rotation 0.
        Frame info = read(6, 3000);
        assertEquals(1, info.flag);
        // portrait, 320 x 470, rotation 0
        assertArrayEquals(new byte[] {1, 0x01, 0x40, 0x01, (byte) 0xD6, 0}, info.payload);

        // One more second brings the empty device info request, cmd 163. Answering with a name,
        // cmd 164, is followed by a flagged cmd 516.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(0, read(163, 3000).payload.length);
        write(0, 164, name("Car"));
        assertEquals(1, read(516, 3000).flag);
    }

    /** Accessory start, then the user grants the capture that MainActivity asks for. */
    private static ShadowActivity.IntentForResult startAndGrantCapture() throws Exception {
        HeadUnitPeer.start();
        MainActivity main = HeadUnitPeer.activity.get();
        // The capture request exists only after this 500 ms idle. It is returned so a caller can
        // deliver the same grant again.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, HeadUnitPeer.captureGrant());
        return request;
    }

    @Test
    public void captureGrantStreamsEncodedFrames() throws Exception {
        ShadowActivity.IntentForResult request = startAndGrantCapture();

        // The encoder loop runs: it sends empty cmd 4 packets while no frame is ready.
        assertEquals(0, read(4, 3000).payload.length);
        // The codec is reached through the service's private mVideoEncoder and then that object's
        // vEncoder field.
        MediaCodec codec = (MediaCodec) field(field(HeadUnitPeer.service.get(), "mVideoEncoder"), "vEncoder");
        byte[] picture = "encoded-frame".getBytes(StandardCharsets.UTF_8);
        // The timeout is in microseconds, here one second. The assert below expects the queued
        // bytes back unchanged as one cmd 4 payload, so the shadow codec hands input through as
        // output.
        int index = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(index).put(picture);
        codec.queueInputBuffer(index, 0, picture.length, 0, 0);
        Frame frame;
        // Empty cmd 4 packets keep arriving until the frame comes out, so they are skipped.
        do {
            frame = read(4, 3000);
        } while (frame.payload.length == 0);
        assertArrayEquals(picture, frame.payload);

        // a second grant starts no second encoder loop on the running codec
        Object encoder = field(HeadUnitPeer.service.get(), "mVideoEncoder");
        // The loop thread object is kept so its identity can be compared after the repeated grant.
        Object loop = field(encoder, "videoEncoderThread");
        shadowOf(HeadUnitPeer.activity.get()).receiveResult(request.intent, Activity.RESULT_OK, HeadUnitPeer.captureGrant());
        assertSame(loop, field(encoder, "videoEncoderThread"));
    }

    // The head unit's restart (cmd 1) rebuilds the encoder and releases the old one
    @Test
    public void restartReleasesTheOldEncoder() throws Exception {
        startAndGrantCapture();
        // Waiting for a first cmd 4 frame ensures the encoder is running before it gets replaced.
        assertNotNull(read(4, 3000));
        Object encoder = field(HeadUnitPeer.service.get(), "mVideoEncoder");
        MediaCodec old = (MediaCodec) field(encoder, "vEncoder");

        // Cmd 1, flag 0, empty payload. The RESTART_SCREEN_SHOT broadcast marks the restart as
        // handled, and after it vEncoder holds a new codec.
        write(0, 1, new byte[0]);
        await(() -> last(G + "RESTART_SCREEN_SHOT") != null, 3000);
        MediaCodec codec = (MediaCodec) field(encoder, "vEncoder");
        assertNotSame(old, codec);
        // The old codec is in the release record and the new one is not.
        assertTrue(ReleasingCodec.released.contains(old));
        assertFalse(ReleasingCodec.released.contains(codec));
    }

    /** Robolectric's MediaCodec, noting each codec released. */
    @Implements(MediaCodec.class)
    public static class ReleasingCodec extends ShadowMediaCodec {
        /**
         * Static and never cleared, so it gathers codecs across tests. The asserts look for
         * specific instances, so earlier entries don't interfere. The copy-on-write list can be
         * read while another thread adds to it.
         */
        static final List<MediaCodec> released = new CopyOnWriteArrayList<>();

        @RealObject
        private MediaCodec codec;

        /**
         * Stands in for the native release and only records the codec.
         */
        @Implementation
        protected void native_release() {
            released.add(codec);
        }
    }

    // When the accessory is not permitted yet: the user's grant opens it, once
    @Test
    public void grantedPermissionOpensTheAccessoryOnce() throws Exception {
        // Not yet permitted: the peer's requestPermission grants at once and sends the app's
        // PendingIntent, which then opens the accessory.
        HeadUnitPeer.start(false);
        Intent opened = last(AOA);
        assertTrue(opened.getBooleanExtra(AOA, false));
        assertTrue(HeadUnitPeer.activity.get().mWakeLock.isHeld());

        // the accessory start comes again: the open accessory is kept
        Robolectric.buildActivity(MainActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, HeadUnitPeer.attach())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The same intent is still the last connection broadcast, so the repeated attach sent no
        // new one. Cmd 22 then still reaches the app over the first connection.
        assertSame(opened, last(AOA));
        write(0, 22, new byte[0]);
        await(() -> last(G + "ON_RECEIVED_HU_BT_CONNECTED") != null, 3000);
    }

    @Test
    public void headUnitInfoNameAndAddressArrive() throws Exception {
        HeadUnitPeer.start();
        String json = "{\"brand\":\"Quanevio\",\"model\":\"HU1\"}";
        // Flag 1 asks for an acknowledgement. Its payload 0x02, 0x05 is 517 as a big-endian
        // two-byte command (2 x 256 + 5).
        write(1, 517, json.getBytes(StandardCharsets.UTF_8));
        // A flagged packet is acknowledged with cmd 240 carrying its command.
        assertArrayEquals(new byte[] {0x02, 0x05}, read(240, 3000).payload);
        await(() -> last(G + "ON_RECEIVED_HU_INFO") != null, 3000);
        assertEquals(json, last(G + "ON_RECEIVED_HU_INFO").getStringExtra(G + "ON_RECEIVED_HU_INFO"));

        // name places the text from byte 11 of the payload.
        write(0, 164, name("Car Radio"));
        await(() -> last(G + "ON_RECEIVED_DEVICER_NAME") != null, 3000);
        assertEquals("Car Radio", last(G + "ON_RECEIVED_DEVICER_NAME").getStringExtra(G + "ON_RECEIVED_DEVICER_NAME"));

        // Besides the broadcast, the address is saved in SharedPreference.
        write(0, 21, MAC_PAYLOAD);
        await(() -> last(MAC) != null, 3000);
        assertEquals("0A:1B:2C:3D:4E:5F", last(MAC).getStringExtra(MAC));
        assertEquals(1, last(MAC).getIntExtra(G + "ON_BT_AUTO_CONNECTION_FLAG", 0));
        assertEquals("0A:1B:2C:3D:4E:5F", SharedPreference.getHeadUnitBTMacAddress());
    }

    // Acks and the short commands
    @Test
    public void acksDriveWallpaperChunksAndBroadcasts() throws Exception {
        HeadUnitPeer.start();
        // 65546 bytes: one full 65536-byte chunk plus 10. Byte 65536, the first of the second
        // chunk, is set to 7 to find it later.
        byte[] wallpaper = new byte[65536 + 10];
        wallpaper[65536] = 7;
        // The cmd 160 header reads as type 0x0001, length 0x0001000A = 65546 and chunk count
        // 0x0002.
        assertTrue(SendingDataHandler.getSendingDataHandler().setWallpaperBytes(wallpaper, 1));
        // type 1, length, 2 chunks
        assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 10, 0, 2}, read(160, 3000).payload);
        // No chunk leaves before the header is acknowledged; read returns null after 300 ms.
        assertNull(read(161, 300));
        // A cmd 241 ack naming cmd 160 in two bytes releases the first chunk: 65538 bytes, a
        // two-byte index 0 and then 65536 data bytes.
        write(0, 241, new byte[] {0, (byte) 160});
        assertEquals(65538, read(161, 3000).payload.length);
        write(0, 241, new byte[] {0, (byte) 161});
        // The ack of cmd 161 releases the second chunk: index 0, 1, then the remaining 10 bytes,
        // the first of them the 7.
        assertArrayEquals(new byte[] {0, 1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0}, read(161, 3000).payload);
        // The flagged cmd 162 with payload 1 comes out as the WALLPAPER_SET_DONE byte extra.
        write(1, 162, new byte[] {1});
        await(() -> last(G + "WALLPAPER_SET_DONE") != null, 3000);
        assertEquals(1, last(G + "WALLPAPER_SET_DONE").getByteExtra(G + "WALLPAPER_SET_DONE", (byte) 0));

        // Each row holds the command sent, the command an ack names (none for an empty payload)
        // and the expected broadcast.
        String[][] cases = {{"241", "6", "ON_RECEIVED_SCREEN_INFO_ACK"},
                {"241", "165", "ON_RECEIVED_APP_RESET_DEVICE_WALLPAPER_ACK"},
                {"22", null, "ON_RECEIVED_HU_BT_CONNECTED"}, {"1", null, "RESTART_SCREEN_SHOT"}};
        for (String[] c : cases) {
            // (byte) 165 is -91 in Java but goes out as the byte 0xA5.
            byte[] payload = c[1] == null ? new byte[0] : new byte[] {0, (byte) Integer.parseInt(c[1])};
            write(0, Integer.parseInt(c[0]), payload);
            await(() -> last(G + c[2]) != null, 3000);
        }
    }

    @Test
    public void splitJoinedOrUppercaseFramesAreDropped() throws Exception {
        HeadUnitPeer.start();
        // A valid 12-byte frame: "ar", flag, two-byte command, four-byte length 0, checksum, CR
        // LF.
        byte[] good = HeadUnitPeer.frame(0, 22, new byte[0]);
        byte[] upper = good.clone();
        upper[0] = 'A';
        upper[1] = 'R';
        byte[] joined = Arrays.copyOf(good, 24);
        System.arraycopy(good, 0, joined, 12, 12);
        // The bad inputs are the first 8 bytes alone, the last 4 alone, two whole frames in one
        // write, and the uppercase "AR" prefix.
        for (byte[] bad : new byte[][] {Arrays.copyOf(good, 8), Arrays.copyOfRange(good, 8, 12), joined, upper}) {
            HeadUnitPeer.writeRaw(bad);
            // Pauses so each write has time to reach the app before the next one.
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // None of the bad writes produced the broadcast. The good frame afterwards does, so
        // reception keeps working after bad input.
        assertNull(last(G + "ON_RECEIVED_HU_BT_CONNECTED"));
        HeadUnitPeer.writeRaw(good);
        await(() -> last(G + "ON_RECEIVED_HU_BT_CONNECTED") != null, 3000);
    }

    @Test
    public void unansweredDeviceInfoRequestIsSentFiveTimes() throws Exception {
        HeadUnitPeer.start();
        // 1.5 s lets both the screen info, cmd 6, and the first device info request leave.
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        assertEquals(6, read(-1, 3000).cmd);
        // With no answer, the request goes out five times in all, with 800 ms of idling between;
        // cmd 516 follows.
        for (int i = 0; i < 5; i++) {
            assertEquals(163, read(-1, 3000).cmd);
            ShadowLooper.idleMainLooper(800, MILLISECONDS);
        }
        assertEquals(516, read(-1, 3000).cmd);
    }

    @Test
    public void usbDisconnectEndsMirroring() throws Exception {
        HeadUnitPeer.start();
        MainActivity main = HeadUnitPeer.activity.get();
        // A USB_STATE broadcast with connected false stands for the cable being pulled.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means this passes only on an explicit false extra.
        assertFalse(last(AOA).getBooleanExtra(AOA, true));
        assertFalse(main.mWakeLock.isHeld());
        // The service connection is unbound, the activity is finishing and the service is stopped.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(main.isFinishing());
        assertEquals(AoaMirrorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void alarmStartsServiceOnlyWhenConnected() {
        // Without the connection flag extra the receiver starts nothing; with it set to true it
        // starts AoaMirrorService.
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
        new AlarmReceiver().onReceive(app, new Intent().putExtra(AlarmReceiver.NAME_AOA_CONNECTION_STATUS, true));
        assertEquals(AoaMirrorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void a2dpChangeOfHeadUnitIsForwarded() throws Exception {
        HeadUnitPeer.start();
        write(0, 21, MAC_PAYLOAD);
        // Waits until the head unit's address is saved, because only that device's A2DP changes
        // are forwarded.
        await(() -> "0A:1B:2C:3D:4E:5F".equals(SharedPreference.getHeadUnitBTMacAddress()), 3000);
        List<Intent> forwarded = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                forwarded.add(intent);
            }
        }, new IntentFilter("BLUETOOTH_A2DP_STATE_CHANGED"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An unrelated device comes first, then the head unit. Only the second change is forwarded
        // over LocalBroadcastManager, with extras bluetooth_device and connection_state.
        for (String address : new String[] {"11:22:33:44:55:66", "0A:1B:2C:3D:4E:5F"}) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, forwarded.size());
        assertEquals("0A:1B:2C:3D:4E:5F", ((BluetoothDevice) forwarded.get(0).getParcelableExtra("bluetooth_device")).getAddress());
        assertEquals(BluetoothA2dp.STATE_CONNECTED, forwarded.get(0).getIntExtra("connection_state", -1));
    }
}
