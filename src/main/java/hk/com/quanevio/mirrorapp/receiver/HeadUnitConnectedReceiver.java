/*
 * Receives system Bluetooth A2DP connection-state broadcasts and relays those for the saved head
 * unit to the rest of the app through a local broadcast. Each event is logged, then its device
 * address is compared with the stored head-unit address, and only on a match are the state and
 * device forwarded.
 */
package hk.com.quanevio.mirrorapp.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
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
        // Other actions reach only the verbose log above and are otherwise ignored.
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing state extra is treated as a disconnect.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // With no device extra the address is null, so the match below fails and nothing is
            // forwarded.
            String address = bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
            String headUnitAddress = SharedPreference.getHeadUnitBTMacAddress();
            // This switch only logs, and states it does not name, such as disconnecting, are still
            // forwarded below.
            switch (state) {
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
            if (!headUnitAddress.isEmpty() && headUnitAddress.equalsIgnoreCase(address)) {
                // Listeners in the app must register for this exact action and read the
                // "connection_state" and "bluetooth_device" extra keys.
                Intent forwardIntent = new Intent("BLUETOOTH_A2DP_STATE_CHANGED");
                forwardIntent.putExtra("connection_state", state);
                forwardIntent.putExtra("bluetooth_device", bluetoothDevice);
                LocalBroadcastManager.getInstance(context).sendBroadcast(forwardIntent);
            }
        }
    }

}
