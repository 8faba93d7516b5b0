/*
 * Wraps one BluetoothDevice with a cached name, class, RSSI and visibility. It also keeps the list
 * of supported profiles, built from the remote and local UUIDs, and a per-profile connection-state
 * map. Connect requests flow from connect to connectWithoutResettingTimer to connectInt.
 * ensurePaired starts bonding instead whenever the device is not bonded. The timestamp of the last
 * connect lets onUuidChanged finish a connect that was requested before the UUIDs arrived.
 */
package hk.com.quanevio.mirrorapp.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 对蓝牙设备的二次封装，拥有相应的profiles，可以配对、连接、断开，更改相应的状态
 * 
 *
 */
public final class CachedBluetoothDevice implements Comparable<CachedBluetoothDevice> {
	
	private static final String TAG = "CBD";
	private static final boolean DEBUG = false;

	/**
	 * Window in milliseconds after a connect call during which arriving UUIDs trigger an
	 * auto-connect.
	 */
	private static final long MAX_UUID_DELAY_FOR_AUTO_CONNECT = 5000;
	/**
	 * elapsedRealtime in milliseconds of the last connect or connectProfile. Its starting value of
	 * 0 places the window at the first 5000 ms after boot.
	 */
	private Long mConnectAttempted = 0L;

	/**
	 * Active profiles are filled by mProfileManager.updateProfiles. onProfileStateChanged moves a
	 * profile from mRemovedProfiles back into this list once it connects.
	 */
	private final List<LocalBluetoothProfile> mProfiles = new ArrayList<LocalBluetoothProfile>();
	private final List<LocalBluetoothProfile> mRemovedProfiles = new ArrayList<LocalBluetoothProfile>();
	
	private LocalBluetoothAdapter mBluetoothAdapter;
	private LocalBluetoothProfileManager mProfileManager;
	private LocalBluetoothManager mBluetoothManager;
	private BluetoothDevice mDevice;
	
	private String mName;
	private short mRssi;
	private BluetoothClass mBtClass;
	private boolean mVisible;
	/**
	 * Last known state for each profile. It is filled by onProfileStateChanged, or read lazily by
	 * getProfileConnectionState.
	 */
	private HashMap<LocalBluetoothProfile, Integer> mProfileConnectionState;
	private Context mContext;
	
	/**
	 * Describes the current remote bluetooth device and its services.
	 */
	public CachedBluetoothDevice(LocalBluetoothManager localbluetoothmanager,LocalBluetoothAdapter localbluetoothadapter,LocalBluetoothProfileManager profileManager, BluetoothDevice device) {
		mBluetoothManager = localbluetoothmanager;
		mContext = localbluetoothmanager.getContext();
		mBluetoothAdapter = localbluetoothadapter;
		mProfileManager = profileManager;
		mDevice = device;
		mProfileConnectionState = new HashMap<LocalBluetoothProfile, Integer>();
		// These calls need mDevice, the adapter and the managers already assigned; if the UUIDs
		// are not yet known, updateProfiles leaves mProfiles empty.
		fetchName();
		fetchBtClass();
		updateProfiles();
	}
	
	/**
	 * Once UUIDs arrive, profiles are rebuilt and an auto-connect is tried when any profile is
	 * known and a connect was asked for within MAX_UUID_DELAY_FOR_AUTO_CONNECT.
	 */
	public void onUuidChanged() {
		updateProfiles();

		Log.v(TAG, "time out: "	+ (mConnectAttempted + MAX_UUID_DELAY_FOR_AUTO_CONNECT) + " :SystemClock.elapsedRealtime(): "
				+ SystemClock.elapsedRealtime());
		// Example: connect is called at 10000 ms and the UUIDs arrive at 13000 ms; since 15000 >
		// 13000 a connect is tried, whereas arrival at 16000 ms would do nothing.
		if (!mProfiles.isEmpty() && mConnectAttempted + MAX_UUID_DELAY_FOR_AUTO_CONNECT > SystemClock.elapsedRealtime()) {
			Log.v(TAG, "<-----uuid Connect---->");
			connectWithoutResettingTimer(false);
		}
	}

	public List<LocalBluetoothProfile> getBluetoothProfiles() {
		return mProfiles;
	}
	
	/**
	 * With true, preferred connectable profiles are connected; with false, preferred
	 * auto-connectable ones are. If the list is empty and the UUIDs are still unavailable, it
	 * returns without doing anything.
	 */
	private void connectWithoutResettingTimer(boolean onlyConnected) {
		// Try to initialize the profiles if they were not.
		Log.v(TAG, "profiles uuids: "+mProfiles.isEmpty());
		if (mProfiles.isEmpty()) {
			if (!updateProfiles()) {
				return;
			}
		}

		int preferredProfiles = 0;
		for (LocalBluetoothProfile profile : mProfiles) {
			if (onlyConnected) {
				if (profile.isConnectable() && profile.isPreferred(mDevice)) {
					++preferredProfiles;
					connectInt(profile);
				}
			} else {
				if (profile.isAutoConnectable()	&& profile.isPreferred(mDevice)) {
					++preferredProfiles;
					connectInt(profile);
				}
			}
			
		}
		// When no preferred profile matched, every auto-connectable profile is marked preferred
		// and connected instead.
		if (preferredProfiles == 0) {
			connectAutoConnectableProfiles();
		}
	}
	
	private void connectAutoConnectableProfiles() {
		// Checking the bond before the loop keeps preferences unchanged when pairing is started
		// instead of connecting.
		if (!ensurePaired()) {
			return;
		}
		for (LocalBluetoothProfile profile : mProfiles) {
			if (profile.isAutoConnectable()) {
				profile.setPreferred(mDevice, true);
				connectInt(profile);
			}
		}
	}
	
	private void connectInt(LocalBluetoothProfile profile) {
		if (!ensurePaired()) {
			return;
		}
		// A true result means the command was sent, not that the link is up; the real state
		// arrives later through onProfileStateChanged.
		if (profile.connect(mDevice)) {
			Log.d(TAG, "Command sent successfully:CONNECT " + describe(profile));
			return;
		}
		Log.i(TAG, "Failed to connect " + profile.toString() + " to " + mName);
	}
	
	/**
	 * Only BOND_NONE starts pairing and returns false; both bonding and bonded return true.
	 */
	private boolean ensurePaired() {
		if (getBondState() == BluetoothDevice.BOND_NONE) {
			startPairing();
			return false;
		} else {
			return true;
		}
	}

	public void onProfileStateChanged(LocalBluetoothProfile profile,int newProfileState) {
		Log.d(TAG, "onProfileStateChanged: profile " + profile.getProfileName()	+ " newProfileState " + newProfileState);
		
		// The new state is cached even for profiles that are not in mProfiles.
		mProfileConnectionState.put(profile, newProfileState);
		if (newProfileState == BluetoothProfile.STATE_CONNECTED && !mProfiles.contains(profile)) {
			mRemovedProfiles.remove(profile);
			mProfiles.add(profile);
		}
		
	}
	/**
	 * The timestamp is set only after the bond check passes, so pairing an unbonded device does
	 * not open the UUID window. The flag is passed on as onlyConnected.
	 */
	public void connect(boolean connectAllProfiles) {
		if (!ensurePaired()) {
			return;
		}
		
		mConnectAttempted = SystemClock.elapsedRealtime();
		Log.v(TAG, "<---Bond connect--->"+ mConnectAttempted);
		connectWithoutResettingTimer(connectAllProfiles);
	}

	public void connectProfile(LocalBluetoothProfile profile) {
		// Unlike connect, this sets the timestamp before the bond check, even when connectInt ends
		// up starting pairing.
		mConnectAttempted = SystemClock.elapsedRealtime();
		connectInt(profile);
	
	}

	/**
	 * Only profiles in mProfiles get a disconnect request.
	 */
	public void disconnect() {
		for (LocalBluetoothProfile profile : mProfiles) {
			disconnect(profile);
		}
		
	}
	
	public void disconnect(LocalBluetoothProfile profile) {
		if (profile.disconnect(mDevice)) {
			Log.d(TAG, "Command sent successfully:DISCONNECT " + describe(profile));
		}
	}

	/**
	 * Discovery is cancelled before bonding. createBond is called only on KitKat or later and only
	 * when unbonded; in every other case the method returns false.
	 */
	public boolean startPairing() {
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		if (getBondState() == BluetoothDevice.BOND_NONE) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				return mDevice.createBond();
			}
		}
		return false;
	}
	
	public void unPair() {
		int state = getBondState();
		if (state == BluetoothDevice.BOND_BONDING) {
			mDevice.cancelBondProcess();
		}
		if (state == BluetoothDevice.BOND_BONDED) {
			// mProfiles is cleared only when removeBond reports success.
			if (mDevice != null && mDevice.removeBond()) {
				mProfiles.clear();
				Log.d(TAG, "Command sent successfully:REMOVE_BOND "	+ describe(null));
			}
		}
	}
	
	int getBondState() {
		return mDevice.getBondState();
	}
	
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public short getRssi() {
		return mRssi;
	}
	
	public void setRssi(short rssi) {
		mRssi = rssi;
	}

	public BluetoothClass getBtClass() {
		return mBtClass;
	}

	public void setBtClass(BluetoothClass btClass) {
		mBtClass = btClass;
	}
	
	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}
	
	void refreshName() {
		fetchName();
	}

	/**
	 * On Ice Cream Sandwich or later the name is never read from the device here, so a device with
	 * no stored name falls back to its address. setName can supply the real name later.
	 */
	private void fetchName() {
		if (mDevice != null) {
			if (mBluetoothManager.getAndroidSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mName = mDevice.getName();
			}

			if (TextUtils.isEmpty(mName)) {
				mName = mDevice.getAddress();
				Log.d(TAG, "Device has no name (yet), use address: " + mName);
			}
		}
	}
	
	private void fetchBtClass() {
		mBtClass = mDevice.getBluetoothClass();
	}
	
	private String describe(LocalBluetoothProfile profile) {
		StringBuilder sb = new StringBuilder();
		sb.append("Address:").append(mDevice);
		if (profile != null) {
			sb.append(" Profile:").append(profile);
		}
		return sb.toString();
	}

	/**
	 * A negative result puts this device first, and the tie-breaks are applied in order. Example:
	 * if this device is connected and the other is not, 0 - 1 = -1, so this one sorts first. With
	 * RSSI -40 on the other and -70 on this device, the result is 30, so this one sorts after.
	 */
	@Override
	public int compareTo(CachedBluetoothDevice another) {
		// Connected above not connected
		int comparison = (another.isConnected() ? 1 : 0)	- (isConnected() ? 1 : 0);
		if (comparison != 0) {
			return comparison;
		}

		// Paired above unpaired
		comparison = (another.getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 0) - (getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 0);
		if (comparison != 0) {
			return comparison;
		}

		// Visible above invisible
		comparison = (another.mVisible ? 1 : 0) - (mVisible ? 1 : 0);
		if (comparison != 0) {
			return comparison;
		}

		// Stronger signals above weaker
		comparison = another.mRssi - mRssi;
		if (comparison != 0) {
			return comparison;
		}

		// Fallback on name
		return mName.compareTo(another.mName);
	}
	
	public boolean isConnected() {
		for (LocalBluetoothProfile profile : mProfiles) {
			if (getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A missing entry is read once from the profile and cached; after that, only
	 * onProfileStateChanged changes the value.
	 */
	private int getProfileConnectionState(LocalBluetoothProfile profile) {
		if (mProfileConnectionState == null ||	mProfileConnectionState.get(profile) == null) {
			// If the connection state is not cached, try to read it
			int state = profile.getConnectionStatus(mDevice);
			mProfileConnectionState.put(profile, state);
		}
		return mProfileConnectionState.get(profile);
	}
	
	public Map<LocalBluetoothProfile, Integer> getConnectedState() {
		return mProfileConnectionState;
	}
	
	/**
	 * Returns false and leaves the lists untouched when the remote UUIDs are null. It also does so
	 * on Ice Cream Sandwich or later when the local UUIDs are null. On earlier versions the local
	 * UUIDs are passed as null.
	 */
	private boolean updateProfiles() {
		ParcelUuid[] uuids = mDevice.getUuids();
		if (uuids == null) {
			return false;
		}

		ParcelUuid[] localUuids = null;
		if (mBluetoothManager.getAndroidSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			localUuids = mBluetoothAdapter.getUuids();
			if (localUuids == null) {
				return false;
			}
		}

		mProfileManager.updateProfiles(uuids, localUuids, mProfiles,mRemovedProfiles);
		return true;
	}
	
}
