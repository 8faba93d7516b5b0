/*
 * Holds integer event codes and two String actions that the Bluetooth package shares, plus a
 * helper that prints bytes as hex. The helper is used for logging.
 */
package hk.com.quanevio.mirrorapp.bluetooth;

/**
 * 
 * 存放静态的常量数据
 *
 */
public final class BroadcastAction {
	//蓝牙开启与关闭的广播
	public static final int ACTION_STATE_CHANGED = 0;   
	public static final int ACTION_DISCOVERY_STARTED = 1;
	public static final int ACTION_DISCOVERY_FINISHED = 2;
	public static final int ACTION_FOUND = 3;
	public static final int ACTION_NAME_CHANGED = 4;
	public static final int ACTION_CONNECTION_STATE_CHANGED = 5;
	public static final int ACTION_BOND_STATE_CHANGED = 6;
	
	//蓝牙Profile连接状态对应的状态值
	public static final int ACTION_CONNECTION_HFP_STATE_CHANGED = 7;
	public static final int ACTION_CONNECTION_A2DP_STATE_CHANGED = 8;
	
	public static final int ACTION_UUID = 10;
	public static final int ACTION_DOCK_EVENT = 11;
	//蓝牙Profile连接的广播
	public static final int BLUETOOTH_HFP_PROFILE_CONNECTION = 12; 
	public static final int BLUETOOTH_A2DP_PROFILE_CONNECTION = 13;
	
		
	public static final int ANDROID_SDK_VERSION = 14;
	
	public static final int ACTION_SCAN_MODE_CHANGED = 15;
	
	public static final int ACTION_PAIRING_REQUEST = 16; 
	
	public static final int ACTION_CONNECTION_HID_STATE_CHANGED = 17;
	public static final int ACTION_PROTOCOL_MODE_CHANGED = 22;
	public static final int ACTION_VIRTUAL_UNPLUG_STATUS = 23;
	public static final int ACTION_SPP_CONNECTION_STATE_CHANGED = 24;
	
	
	public static final String CARADIO_SPP_START_SERVICE = "com.caradio.spp.bluetooth.START_SERVICE";
	public static final String CARADIO_SPP_STOP_SERVICE = "com.caradio.spp.bluetooth.STOP_SERVICE";
	
	public static final int CARADIO_SEARCHING_SCAN_START_STOP = 20;
	public static final int CARADIO_SEARCHING_CANCEL_DIALOG = 21;
	
	/**
	 * Formats the first i bytes as lowercase hex without zero padding, each followed by a space.
	 * For example, {0x0A, (byte)0xFF} with i = 2 gives "a ff ". If i is zero or less the result is
	 * empty, and an i larger than b.length throws ArrayIndexOutOfBoundsException.
	 */
	public static String toHex(byte[] b,int i) {
		String result = "";
		for (int j = 0; j < i; j++) {
			result += byteToHex(b[j]);
			result += " ";
		}
		return result;
	}

	private static String byteToHex(byte b) {
		// Masking with 0xFF turns the signed byte into 0..255, so -1 prints as "ff" rather than
		// "ffffffff".
		return Integer.toHexString(b & 0xFF);
	}
	
}
