/*
 * Starts the mirroring service only when the broadcast carries a true connection flag under the
 * NAME_AOA_CONNECTION_STATUS extra; any other broadcast is ignored.
 */
package hk.com.quanevio.mirrorapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import hk.com.quanevio.mirrorapp.aoa.AoaMirrorService;

public class AlarmReceiver extends BroadcastReceiver {

    public final static String NAME_AOA_CONNECTION_STATUS = "hk.com.quanevio.mirrorapp.NAME_AOA_CONNECTION_STATUS";

    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "-----onReceive-----");

        //是否连接手机
        boolean isConnected = intent.getBooleanExtra(NAME_AOA_CONNECTION_STATUS, false);

        // A missing extra reads as false, so it ends here the same way as a false flag.
        if (!isConnected) return;

        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, AoaMirrorService.class);
            // From Android O on, a start from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
