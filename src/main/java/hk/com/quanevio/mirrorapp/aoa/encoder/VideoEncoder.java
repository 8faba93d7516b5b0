/*
 * Captures the screen through a MediaProjection into an 800x480 virtual display whose frames feed
 * an AVC MediaCodec encoder, and passes each encoded output buffer to the SendingDataHandler
 * singleton. The constructor registers a restart broadcast receiver and reads screen density.
 * setResultDataAndCode stores the projection grant and starts capture: virtualDisplay builds the
 * codec and display, then startVideoEncode runs a drain thread. stopDoScreenShots and
 * restartScreenShots tear down in the same order (loop flag, codec, display, projection), and
 * restart then rebuilds from the stored grant after 100 ms.
 */
package hk.com.quanevio.mirrorapp.aoa.encoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private static final String GLOBAL_BROADCAST_RESTART_SCREEN_SHOT = "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT";

    private Context mContext;

    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mScreenDensity;
    private int mResultCode;
    private Intent mResultData = null;

    private MediaCodec vEncoder;

    /**
     * Set true just before the drain thread starts and false by the stop and restart paths. The
     * drain loop checks it on each pass, and startVideoEncode refuses to start a second thread
     * while it is true.
     */
    private boolean videoEncoderLoop;

    private Thread videoEncoderThread;

    /**
     * Reused by every dequeueOutputBuffer call on the drain thread; its size field gives how many
     * bytes the current output buffer holds.
     */
    private MediaCodec.BufferInfo vBufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(Context context) {
        mContext = context;
        init();
    }

    /**
     * Storing the grant before startScreenShot lets setUpMediaProjection build a projection
     * instead of launching an activity.
     */
    public void setResultDataAndCode(int resultCode, Intent resultData) {
        mResultData = resultData;
        mResultCode = resultCode;

        /** screen shots */
        startScreenShot();
    }

    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GLOBAL_BROADCAST_RESTART_SCREEN_SHOT);
        // mBroadcastReceiver is a field initializer, so it is already assigned when the
        // constructor calls init, even though it is declared further down.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        // Only density comes from the real display. Width and height are fixed and used for both
        // the encoder format and the virtual display.
        mScreenWidth = 800;
        mScreenHeight = 480;

        Log.v(TAG, "--mScreenDensity-" + mScreenDensity);
    }

    /**
     * Order matters: startVideoEncode returns early while vEncoder is null, and virtualDisplay is
     * the only place that assigns it a codec.
     */
    private void startScreenShot() {
        /** create virtual display */
        startVirtual();
        /** start video encoder thread */
        startVideoEncode();
    }

    public void startVirtual() {
        if (mMediaProjection != null) {
            virtualDisplay();
        } else {
            // If no grant was stored, the projection stays null, so no display or codec is built
            // and the encode start that follows logs and returns.
            setUpMediaProjection();
            if(mMediaProjection != null) {
                virtualDisplay();
            }
        }

    }

    private MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void setUpMediaProjection() {
        if (mResultData == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Needed because mContext need not be an Activity, and starting an activity from
            // another context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(intent);
        } else {
            mMediaProjection = getMediaProjectionManager().getMediaProjection(mResultCode, mResultData);
        }
    }

    private void virtualDisplay() {
        // Prevents a second codec and display while one exists; the teardown paths clear
        // mVirtualDisplay so a rebuild can happen.
        if (mVirtualDisplay != null) {
            return;
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                mScreenWidth,
                mScreenHeight);

        // Set some required properties. The media codec may fail if these aren't defined.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 4000 * 1000 gives 4,000,000 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4000 * 1000);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // seconds between I-frames

        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If creating the encoder threw, encoder is still null here and this line throws.
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before the codec is started; start
        // happens later, on the drain thread.
        Surface surface = encoder.createInputSurface();

        // Create a virtual display that renders into the encoder's input surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("-display",
                mScreenWidth,
                mScreenHeight,
                mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                surface,
                null,
                null);

        // Assigned last, so startVideoEncode only sees a codec whose surface is already attached
        // to the display.
        vEncoder = encoder;
    }

    public void startVideoEncode() {
        // 视频编码器为空，直接返回
        if (vEncoder == null) {
            Log.v(TAG, "请初始化视频编码器");
            return;
        }
        // 启动视频编码器
        if (videoEncoderLoop) {
            Log.v(TAG, "必须先停止");
            return;
        }
        videoEncoderThread = new Thread() {
            @Override
            public void run() {
                vEncoder.start();
                while (videoEncoderLoop && !Thread.interrupted()) {
                    try {
                        // The timeout is in microseconds, so 10000 waits up to 10 ms for output.
                        int index = vEncoder.dequeueOutputBuffer(vBufferInfo, 10000);
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // A format change, an empty poll and any other negative status each
                            // send a zero-length array, so the handler is called even when no
                            // frame is ready.
                            sendH264Data(new byte[0]);
                        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // wait 10ms
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {}
                            sendH264Data(new byte[0]);
                        } else if (index >= 0) {
                            ByteBuffer outputBuffer = vEncoder.getOutputBuffer(index);
                            onEncodedAvcFrame(outputBuffer, vBufferInfo);
                            vEncoder.releaseOutputBuffer(index, false);
                        }else{
                            sendH264Data(new byte[0]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception ends the loop and the thread, and capture needs a new
                        // startVideoEncode call to resume.
                        break;
                    }
                }
            }
        };
        // Set before start so the new thread's first loop check sees true.
        videoEncoderLoop = true;
        videoEncoderThread.start();
    }

    private void onEncodedAvcFrame(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Copies bufferInfo.size bytes from the buffer's position into a new array. For example, a
        // size of 1500 gives a 1500-byte frame. The codec buffer can then be released right after.
        byte[] outData = new byte[bufferInfo.size];
        outputBuffer.get(outData);
        sendH264Data(outData);
    }

    private void sendH264Data(byte[] outData) {
        SendingDataHandler sendingDataHandler = SendingDataHandler.getSendingDataHandler();
        // With no handler, the data is dropped.
        if(sendingDataHandler != null) {
            sendingDataHandler.sendH264Data(outData);
        }
    }

    private void tearDownMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    private void stopVirtual() {
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        mVirtualDisplay = null;
    }

    public void stopDoScreenShots() {
        // Clearing the flag first lets the drain thread leave its loop; the thread is not joined.
        videoEncoderLoop = false;
        videoEncoderThread = null;
        /** stop encode threads */
        if(vEncoder != null) {
            // The codec is stopped and released; a later virtualDisplay call builds a new one.
            vEncoder.stop();
            vEncoder.release();
            vEncoder = null;
        }
        /** stop virtual display and media projection */
        stopVirtual();
        tearDownMediaProjection();
        if(mBroadcastReceiver != null) {
            // Only this path unregisters the receiver; a restart keeps it registered.
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "---onReceive: " + intent.getAction());
            if(GLOBAL_BROADCAST_RESTART_SCREEN_SHOT.equals(intent.getAction())) {

                restartScreenShots();

            }
        }
    };

    public void restartScreenShots() {
        // Does nothing while capture is not running, so a restart broadcast that arrives before
        // setResultDataAndCode or after a stop is ignored.
        if(vEncoder == null) {
            return;
        }
        videoEncoderLoop = false;
        videoEncoderThread = null;
        /** stop encode threads */
        if(vEncoder != null) {
            vEncoder.stop();
            vEncoder.release();
            vEncoder = null;
        }
        /** stop virtual display and media projection */
        stopVirtual();
        tearDownMediaProjection();
        try {
            // Pauses 100 ms between teardown and rebuild. tearDownMediaProjection cleared the old
            // projection, so startScreenShot creates a new one from the stored mResultData.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startScreenShot();
    }


}
