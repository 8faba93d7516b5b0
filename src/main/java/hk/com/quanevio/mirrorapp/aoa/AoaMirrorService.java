/*
 * Foreground service that keeps the accessory link and screen encoding alive while mirroring.
 * onCreate builds the USB transport and video encoder and registers one receiver for three
 * head-unit broadcasts. onStartCommand moves the service to the foreground with a low-importance
 * notification. onBind hands out a binder through which the bound activity registers its listener,
 * asks for the accessory connection and passes the screen-capture grant. onDestroy unregisters the
 * receiver, stops the encoder and disconnects the transport, while received values go to
 * SharedPreference (the Bluetooth address) or to the application object (name and info).
 */
package hk.com.quanevio.mirrorapp.aoa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.aoa.encoder.VideoEncoder;
import hk.com.quanevio.mirrorapp.aoa.transport.UsbTransport;
import hk.com.quanevio.mirrorapp.db.SharedPreference;

/**
 * Started in the foreground and bound by MainActivity. It owns the accessory transport and the
 * screen encoder, and stores the head unit's Bluetooth address, device name and info when they arrive.
 */
public class AoaMirrorService extends Service {

    private static final String TAG = "AoaMirrorService";

    private static final String CHANNEL_ID = "hk.com.quanevio.mirrorapp.AOA_MIRROR";

    /**
     * startForeground rejects an id of zero; reusing this id on every start replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The three action strings double as the extra keys the receiver reads its values from.
     */
    private static final String GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS = "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS";

    private static final String GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME = "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME";

    private static final String GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO = "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO";

    private final ServiceBinder mBinder = new ServiceBinder();

    private UsbTransport mUsbTransport;

    private VideoEncoder mVideoEncoder;

    /**
     * MainActivity's callbacks; the transport calls them when the accessory opens or is lost.
     */
    public interface Listener extends UsbTransport.Listener {
    }

    /**
     * Each call goes straight to a field created in the service's onCreate, which the system runs
     * before onBind returns this binder.
     */
    public class ServiceBinder extends Binder {

        public void registerListener(Listener listener) {
            mUsbTransport.registerListener(listener);
        }

        public void unregisterListener(Listener listener) {
            mUsbTransport.unregisterListener(listener);
        }

        /**
         * Opens the attached accessory, or asks for permission to.
         */
        public void checkAccessoryConfigure() {
            mUsbTransport.requestConnect();
        }

        /**
         * Hands the screen-capture grant to the encoder, which starts capturing.
         */
        public void onActivityResult(int resultCode, Intent data) {
            mVideoEncoder.setResultDataAndCode(resultCode, data);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "---onCreate---");
        mUsbTransport = new UsbTransport(this);
        mVideoEncoder = new VideoEncoder(this);
        // One receiver handles all three actions; this registration is undone in onDestroy.
        IntentFilter filter = new IntentFilter(GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS);
        filter.addAction(GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME);
        filter.addAction(GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO);
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "---onStartCommand---");
        // Runs on every start request; repeating startForeground with the same id only refreshes
        // the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // From Android 8.0 every notification needs a channel; creating a channel whose id already
        // exists does not add a second one, so repeated starts leave a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.aoa_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.aoa_notification_text))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "---onBind---");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "---onDestroy---");
        // Undoes onCreate's registration, then stops the encoder before the transport is
        // disconnected.
        unregisterReceiver(mBroadcastReceiver);
        mVideoEncoder.stopDoScreenShots();
        mUsbTransport.disconnect();
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three extras are read on every broadcast whatever its action, and only non-null
            // values are stored, so a broadcast carrying one value leaves the others unchanged.
            String address = intent.getStringExtra(GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS);
            Log.v(TAG, "---onReceive: " + address);
            if (address != null) {
                // Persisted, unlike name and info, so the address survives a restart of the app.
                SharedPreference.saveHeadUnitBTMacAddress(address);
            }
            // The head unit's name and info are kept for the whole connection, whatever screen is open.
            MirrorAPPApplication application = (MirrorAPPApplication) getApplication();
            String deviceName = intent.getStringExtra(GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME);
            if (deviceName != null) {
                application.setDeviceName(deviceName);
            }
            String huInfo = intent.getStringExtra(GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO);
            if (huInfo != null) {
                application.setHUInfo(huInfo);
            }
        }
    };
}
