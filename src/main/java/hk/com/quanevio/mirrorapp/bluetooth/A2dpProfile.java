/*
 * Wraps the system A2DP profile proxy to connect, disconnect, prioritise and query audio sinks.
 * The constructor asks the default adapter for the proxy, which arrives later through
 * A2dpServiceListener. mService is null until onServiceConnected runs and again after
 * onServiceDisconnected. Methods that check it fall back to disconnected, not preferred, or no
 * action. The others call the proxy directly and need it to be present first, which isProfileReady
 * reports.
 */
package hk.com.quanevio.mirrorapp.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class A2dpProfile implements LocalBluetoothProfile {

    private BluetoothA2dp mService;

    private Context mContext;

    static final String NAME = "A2DP";

    private static final String SECURE_SETTINGS = "need WRITE SECURE SETTINGS permission";

    // Order of this profile in device profiles list
    public static final int ORDINAL = 2;
	
	A2dpProfile(Context context) {
        mContext = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy is delivered asynchronously, so mService is still null when the constructor
        // returns.
        adapter.getProfileProxy(context, new A2dpServiceListener(),
                BluetoothProfile.A2DP);
    }

    public boolean isConnectable() {
        return true;
    }

    public boolean isAutoConnectable() {
        return true;
    }
	
	/**
	 * Copies the connected list into a new set, so callers can change the result without touching
	 * the proxy's list.
	 */
	public Set<BluetoothDevice> getBluetoothDevices() {
		return new HashSet<BluetoothDevice>(mService.getConnectedDevices());
	}
	
	/**
	 * Also counts connecting and disconnecting sinks, so connect also stops links that are still
	 * being set up or torn down.
	 */
	private List<BluetoothDevice> getConnectedDevices() {
        return mService.getDevicesMatchingConnectionStates(new int[] {
            BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING,
            BluetoothProfile.STATE_DISCONNECTING});
    }

    /**
     * Disconnects every sink that getConnectedDevices returns, the target included if it is
     * listed, then connects the target; an exception from connect becomes false.
     */
    public boolean connect(BluetoothDevice device) {
        /**
         * Always disconnect other devices.
         */
        List<BluetoothDevice> sinks = getConnectedDevices();
        if (sinks != null) {
            for (BluetoothDevice sink : sinks) {
                mService.disconnect(sink);
            }
        }

        try {
            return mService.connect(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean disconnect(BluetoothDevice device) {
        return mService.disconnect(device);
    }

    public int getConnectionStatus(BluetoothDevice device) {
        return mService != null ? mService.getConnectionState(device) : BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isPreferred(BluetoothDevice device) {
        return mService != null ? mService.getPriority(device) > 0
                : false;
    }

    public int getPreferred(BluetoothDevice device) {
        return mService.getPriority(device);
    }

    /**
     * Raises the priority to 100 only when it is lower, so a higher value is kept; clearing sets
     * 0, which isPreferred reads as not preferred. Does nothing while the proxy is absent.
     */
    public void setPreferred(BluetoothDevice device, boolean preferred) {
        if (mService != null) {
            if (preferred) {
                if (mService.getPriority(device) < 100) {
                    mService.setPriority(device, 100);
                }
            } else {
                mService.setPriority(device, 0);
            }
        }
    }

    /**
     * Checks only the first connected sink; an empty list gives false.
     */
    boolean isA2dpPlaying() {
        List<BluetoothDevice> sinks = mService.getConnectedDevices();
        if (!sinks.isEmpty()) {
            if (mService.isA2dpPlaying(sinks.get(0))) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return NAME;
    }

    /**
     * Position 2 in the per-device profile list.
     */
    public int getOrdinal() {
        return ORDINAL;
    }

    private final class A2dpServiceListener
            implements BluetoothProfile.ServiceListener {

        /**
         * Runs after the constructor has returned and replaces any earlier proxy.
         */
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mService = (BluetoothA2dp) proxy;
        }

        public void onServiceDisconnected(int profile) {
            mService = null;
        }
    }

    /**
     * Releases the proxy only if one was obtained.
     */
    public void closeA2dpProfile() {
        if (mService != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.closeProfileProxy(BluetoothProfile.A2DP, mService);
        }
    }

    public boolean isProfileReady() {
        return mService != null;
    }

	@Override
	public String getProfileName() {
		return NAME;
	}

	@Override
	public boolean startVoiceRecognition(BluetoothDevice device) {
		/**
		 * A2dp profile does nothing in this function.
		 */
		return false;
	}

	@Override
	public boolean stopVoiceRecognition(BluetoothDevice device) {
		/**
		 * A2dp profile does nothing in this function.
		 */
		return false;
	}

	@Override
	public boolean startAudio(BluetoothDevice device) {
		/**
		 * A2dp profile does nothing in this function.
		 */
		return false;
	}
}
