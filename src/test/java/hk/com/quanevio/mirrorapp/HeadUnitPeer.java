package hk.com.quanevio.mirrorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.compat.Compatibility;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import hk.com.quanevio.mirrorapp.aoa.AoaMirrorService;
import hk.com.quanevio.mirrorapp.aoa.communication.ReceivedDataHandler;
import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Test-side head unit, the accessory's peer. Use with @Config(shadows = HeadUnitPeer.class):
 * openAccessory hands the app one end of a Unix-domain socket pair, the peer keeps the other.
 * - start(): the accessory start as the system runs it (accessory attached and permitted, the real
 *   AoaMirrorService created and registered for bindService, MainActivity launched with
 *   USB_ACCESSORY_ATTACHED, startCommand with the recorded intent, main looper idled). Then
 *   service / activity hold the controllers. start(false): not permitted yet; the app's permission
 *   request is answered as the user allows it (granted, the app's PendingIntent sent with a
 *   parcelled copy of the accessory).
 * - attach(): the accessory as the system describes it.
 * - read(cmd, ms): the next "AR" frame from the app with that command (-1: any), skipping others;
 *   its prefix, length, checksum and CR LF are checked; null on timeout.
 * - write(flag, cmd, payload): one "ar" frame to the app in one write; frame(...) builds it;
 *   name(...) builds a device name payload.
 * - answerDeviceInfo(name, huInfo): answers the app's device info request (163) with the name (164)
 *   and the HU info (517), and waits until the app has broadcast both.
 * - field(owner, name): reads a private field.
 * - await(condition, ms): idles the main looper until the condition holds, or fails.
 * - last(action): the last broadcast of that action the app sent since start(), or null.
 * - captureGrant(): the data intent of a granted screen capture.
 * - stop(): call in @After; destroys the service and closes the peer.
 */
@Implements(UsbManager.class)
public class HeadUnitPeer extends ShadowUsbManager {

    public static ServiceController<AoaMirrorService> service;
    public static ActivityController<MainActivity> activity;

    private static final String G = "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_";
    private static final long REQUIRE_CALLBACK = 269849258L;
    private static SocketChannel appEnd;
    private static SocketChannel peerEnd;
    private static BlockingQueue<Object> frames;
    private static List<Intent> broadcasts;

    public static final class Frame {
        public final int flag;
        public final int cmd;
        public final byte[] payload;

        Frame(int flag, int cmd, byte[] payload) {
            this.flag = flag;
            this.cmd = cmd;
            this.payload = payload;
        }
    }

    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            Method getFd = appEnd.getClass().getMethod("getFD");
            getFd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) getFd.invoke(appEnd));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) throws Exception {
        grantPermission(accessory);
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, attach())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public static UsbAccessory attach() {
        return new UsbAccessory("Quanevio", "HeadUnit", "Head unit", "1.0", "http://localhost", "0001");
    }

    public static void start() throws Exception {
        start(true);
    }

    public static void start(boolean permitted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The handlers are process singletons holding an earlier test's context and looper.
        reset(SendingDataHandler.class, "mInstance");
        reset(ReceivedDataHandler.class, "sInstance");
        // A device does not require a projection callback of a targetSdk 28 app; Robolectric would.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != REQUIRE_CALLBACK;
            }
        });
        openSockets();
        broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ON_AOA_CONNECTION_STATE_CHANGED", "ON_RECEIVED_HU_INFO",
                "ON_RECEIVED_DEVICER_NAME", "ON_RECEIVED_BT_MAC_ADDRESS", "ON_RECEIVED_HU_BT_CONNECTED",
                "WALLPAPER_SET_DONE", "ON_RECEIVED_SCREEN_INFO_ACK", "RESTART_SCREEN_SHOT",
                "ON_RECEIVED_APP_RESET_DEVICE_WALLPAPER_ACK"}) {
            filter.addAction(G + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        UsbAccessory accessory = attach();
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        if (permitted) {
            usb.grantPermission(accessory);
        }
        service = Robolectric.buildService(AoaMirrorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AoaMirrorService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory)).setup();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void openSockets() throws Exception {
        Path path = Files.createTempDirectory("peer").resolve("s");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            appEnd = SocketChannel.open(address);
            peerEnd = server.accept();
        }
        Files.delete(path);
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        frames = queue;
        SocketChannel channel = peerEnd;
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    queue.put(readFrame(channel));
                }
            } catch (Exception e) {
                queue.add(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private static Frame readFrame(SocketChannel channel) throws Exception {
        ByteBuffer head = readFully(channel, 9);
        if (head.get(0) != 'A' || head.get(1) != 'R') {
            throw new AssertionError("prefix " + head.get(0) + " " + head.get(1));
        }
        byte[] payload = readFully(channel, head.getInt(5)).array();
        ByteBuffer tail = readFully(channel, 3);
        int sum = 0;
        for (byte b : payload) {
            sum += b;
        }
        if (tail.get(0) != (byte) sum || tail.get(1) != 0x0D || tail.get(2) != 0x0A) {
            throw new AssertionError("bad checksum or end");
        }
        return new Frame(head.get(2), head.getShort(3) & 0xFFFF, payload);
    }

    private static ByteBuffer readFully(SocketChannel channel, int length) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new java.io.EOFException();
            }
        }
        return buffer;
    }

    public static Frame read(int cmd, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Object next = frames.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (next == null) {
                return null;
            }
            if (next instanceof Exception) {
                throw new AssertionError("peer read failed", (Exception) next);
            }
            Frame frame = (Frame) next;
            if (cmd < 0 || frame.cmd == cmd) {
                return frame;
            }
        }
    }

    public static byte[] frame(int flag, int cmd, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 12);
        buffer.put((byte) 'a').put((byte) 'r').put((byte) flag).putShort((short) cmd).putInt(payload.length).put(payload);
        int sum = 0;
        for (byte b : payload) {
            sum += b;
        }
        return buffer.put((byte) sum).put((byte) 0x0D).put((byte) 0x0A).array();
    }

    public static void write(int flag, int cmd, byte[] payload) throws Exception {
        writeRaw(frame(flag, cmd, payload));
    }

    public static void writeRaw(byte[] bytes) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            peerEnd.write(buffer);
        }
    }

    public static void answerDeviceInfo(String name, String huInfo) throws Exception {
        // the request leaves 1.5 s after the accessory opened
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        if (read(163, 5000) == null) {
            throw new AssertionError("no device info request");
        }
        write(1, 164, name(name));
        await(() -> last(G + "ON_RECEIVED_DEVICER_NAME") != null, 5000);
        write(1, 517, huInfo.getBytes(StandardCharsets.UTF_8));
        await(() -> last(G + "ON_RECEIVED_HU_INFO") != null, 5000);
    }

    /** The device name packet's payload (cmd 164): the name starts at byte 11. */
    public static byte[] name(String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[11 + text.length];
        System.arraycopy(text, 0, payload, 11, text.length);
        return payload;
    }

    /** The value of an instance field of the app's, however private. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    public static Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    public static Intent captureGrant() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    public static void stop() throws Exception {
        if (service != null) {
            service.destroy();
        }
        service = null;
        activity = null;
        if (peerEnd != null) {
            peerEnd.close();
            peerEnd = null;
        }
        Compatibility.clearBehaviorChangeDelegate();
    }
}
