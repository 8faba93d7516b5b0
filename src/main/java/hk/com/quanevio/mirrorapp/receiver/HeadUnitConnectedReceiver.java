package hk.com.quanevio.mirrorapp.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hk.com.quanevio.mirrorapp.db.SharedPreference;

public class HeadUnitConnectedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        Log.v("BluetoothReceiver", "onReceive:" + intent.getAction());
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // A missing state extra defaults to 0, which is STATE_DISCONNECTED, so it is treated
            // as a disconnect.
            int intExtra = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
            // A null address never matches below, because equalsIgnoreCase(null) returns false.
            String address = bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
            // This value must not be null; isEmpty() is called on it below.
            String str = SharedPreference.getHeadUnitBTMacAddress();
            // Logging only. Other states, such as disconnecting, are still forwarded.
            switch (intExtra) {
                case BluetoothA2dp.STATE_DISCONNECTED:
                    Log.v("BluetoothReceiver", "**BluetoothA2dp.STATE_DISCONNECTED**");
                    break;
                case BluetoothA2dp.STATE_CONNECTING:
                    Log.v("BluetoothReceiver", "**BluetoothA2dp.STATE_CONNECTING**");
                    break;
                case BluetoothA2dp.STATE_CONNECTED:
                    Log.v("BluetoothReceiver", "**BluetoothA2dp.STATE_CONNECTED**");
                    break;
            }
            // Only forward state changes of the paired head unit
            if (!str.isEmpty() && str.equalsIgnoreCase(address)) {
                Intent intent2 = new Intent("BLUETOOTH_A2DP_STATE_CHANGED");
                intent2.putExtra("connection_state", intExtra);
                intent2.putExtra("bluetooth_device", bluetoothDevice);
                // Local broadcasts stay inside this app's process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            }
        }
    }

}
