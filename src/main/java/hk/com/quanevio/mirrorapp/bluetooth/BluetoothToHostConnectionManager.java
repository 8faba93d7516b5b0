/*
 * Keeps the phone's Bluetooth link tied to a single target address. For the target it connects HFP
 * and A2DP, and for other bonded devices it disconnects them when both profiles are connected.
 * Construction builds the local Bluetooth manager, registers a callback for adapter and device
 * events, and switches the adapter on if it is off. Starting a scan refills the device cache from
 * the bonded set, checks each device against the target, then starts discovery. Newly found
 * devices and failed profile connects feed back into connectOrdisconnect.
 * checkTargetDeviceConnectedOrNot reports to SendingDataHandler when the target has no profile
 * connected. quitApp releases the profiles and unregisters the callback.
 */
package hk.com.quanevio.mirrorapp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;

import java.util.Set;

public final class BluetoothToHostConnectionManager {
	private static final String TAG = "BTHCM";
	private Context mContext;
	private DataCommunicateListener mCommunicateListener;
	
	private LocalBluetoothManager mBluetoothManager;
	private LocalBluetoothAdapter mBluetoothAdapter;
	private LocalBluetoothProfileManager mProfileManager;
	private CachedBluetoothDeviceManager mDeviceManager;
	private SearchingDialogDeviceStateChanged mDialogDeviceStateChanged;
	
	private static final int MSG_A2DP_CONNECTED_TO_SPP_CONNECT = 0;

	private static final int MSG_HOST_MODE_VERSION = 1;
	private static final int MSG_SPP_PROFILE_OLD = 2;
	private static final int MSG_CONNECTING_HFP_TO_A2DP_CONNECTING = 3;
	private static final int MSG_HOST_MODE_VERSION_TIMEOUT = 4;
	private static final int MSG_ITEM_PROFILE_CONNECTION_TIMEOUT = 5;
	
	/**
	 * Last new adapter state passed to onBluetoothTurnstate.
	 */
	private int phone_bluetooth_state = 0;
	private Handler mBtManagerHandler = null;
	/**
	 * Set by setStartOrStopScan; onBluetoothScanChanged only logs it.
	 */
	private boolean app_scan_device=false;
	/**
	 * While null, checkDeviceConnection and the event callbacks take no connect or disconnect
	 * action. It is compared with String.equals, so it must match BluetoothDevice.getAddress
	 * exactly, including letter case.
	 */
	private String targetBTAddress=null;
	/**
	 * Reset to false at the start of checkTargetDeviceConnectedOrNot and set to true only by
	 * checkDeviceConnectionOnly.
	 */
	private boolean connectedHU = false;
	
	public BluetoothToHostConnectionManager(Context context) {
		mContext = context;
		init();
	}

	private void init() {
		Log.v(TAG, "---init");
		// A Handler built without a Looper binds to the calling thread's Looper, so the
		// constructor must run on a thread that has one, such as the main thread.
		mBtManagerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				btManagerHandleMessage(msg);
			}
		};
		
		mCommunicateListener = DataCommunicateListener.getCommunicateListener();
		
		mBluetoothManager = new LocalBluetoothManager(mContext);
		mBluetoothAdapter = mBluetoothManager.getLocalBluetoothAdapter();
		mProfileManager = mBluetoothManager.getProfileManager();
		mDeviceManager = mBluetoothManager.getCachedDeviceManager();
		mDialogDeviceStateChanged = new SearchingDialogDeviceStateChanged();
		// Adapter, scan, device and profile events reach SearchingDialogDeviceStateChanged from
		// here on; quitApp removes this registration.
		mBluetoothManager.getEventManager().registerCallback(mDialogDeviceStateChanged);
		// Only STATE_OFF triggers enable, so an adapter that is already turning on is left alone.
		// The enable call runs on its own thread so the constructor does not wait for it.
		if(mBluetoothAdapter.getBluetoothState()==BluetoothAdapter.STATE_OFF){
			new Thread(new Runnable() {

				@Override
				public void run() {
					mBluetoothAdapter.enable();
				}
			}).start();
		}
		
	}

	private void btManagerHandleMessage(Message msg) {
		Log.v(TAG, "message["+msg.what+"]");
		switch (msg.what) {
		case MSG_HOST_MODE_VERSION: {
			int index = msg.arg1;

		}
			break;

		case MSG_HOST_MODE_VERSION_TIMEOUT: {
			int index = msg.arg1;
		}
			break;
		
		case MSG_ITEM_PROFILE_CONNECTION_TIMEOUT: {
			int index = msg.arg1;
			
		}
			break;
		}
	}

	
	/**
	 * An unbonded device is added to the cache if missing and pairing is started; isConnect is
	 * ignored on that call. A bonded device has HFP and A2DP driven separately toward isConnect. A
	 * device that is still bonding gets no action.
	 */
	public void connectOrdisconnect(BluetoothDevice device,boolean isConnect){
		if(device.getBondState()==BluetoothDevice.BOND_NONE){
			CachedBluetoothDevice cachedDevice = mDeviceManager.findDevice(device);
			if(cachedDevice==null){
				cachedDevice = mDeviceManager.addDevice(mBluetoothAdapter, mProfileManager, device);
			}
			cachedDevice.startPairing();
		}else if(device.getBondState()==BluetoothDevice.BOND_BONDED && mProfileManager!=null){
			LocalBluetoothProfile hfpProfile = mProfileManager.getHeadsetProfile();
			LocalBluetoothProfile a2dpProfile = mProfileManager.getA2dpProfile();
			if(hfpProfile!=null){
				// HFP acts only from settled states: it disconnects only when connected and
				// connects only when disconnected, so a link in transition is not disturbed.
				if(!isConnect && hfpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_CONNECTED){
					hfpProfile.disconnect(device);
				}else if(isConnect && hfpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_DISCONNECTED){
					hfpProfile.connect(device);
					
				}
			}
			if(a2dpProfile!=null){
				int a2dpConnectstate = a2dpProfile.getConnectionStatus(device);
				// status 4 is treated as connected
				if(a2dpConnectstate == 4){
					a2dpConnectstate=BluetoothProfile.STATE_CONNECTED;
				}
				Log.v(TAG, isConnect+"A2DP connect status: ["+ a2dpConnectstate+"]");
				if(!isConnect && a2dpConnectstate==BluetoothProfile.STATE_CONNECTED){
					a2dpProfile.disconnect(device);
				}else if((isConnect && a2dpConnectstate==BluetoothProfile.STATE_DISCONNECTED) || (isConnect && a2dpConnectstate ==BluetoothProfile.STATE_DISCONNECTING)){
					a2dpProfile.connect(device);
				}
				
			}
			
		}
	}
	
	/**
	 * Returns the bonded device object whose address matches, or null when the adapter is missing,
	 * nothing is bonded, or no address matches.
	 */
	private BluetoothDevice getBluetoothDevice(BluetoothDevice device) {
		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				for (BluetoothDevice d : pairedDevices) {
					if (d.getAddress().equals(device.getAddress())) {
						return d;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * On start, the cache is cleared first so every bonded device is re-added and checked against
	 * the target before discovery begins. Discovery is started only when it is not already
	 * running, and stopping cancels only a running discovery.
	 */
	public void setStartOrStopScan(boolean start_or_stop){
		app_scan_device = start_or_stop;
		
		if(start_or_stop){
			mDeviceManager.clearCachedDevices();
			getBluetoothBondedDevices();
			if(!mBluetoothAdapter.isDiscovering()){
				mBluetoothAdapter.startScanning(true);
			}
		}else{
			if(mBluetoothAdapter.isDiscovering()){
				mBluetoothAdapter.stopScanning();
			}
		}
		
	}
	
	/**
	 * Ensures each bonded device has a cache entry, then lets checkDeviceConnection connect it or
	 * disconnect it according to targetBTAddress.
	 */
	private void getBluetoothBondedDevices(){
		Log.v(TAG, "---getBluetoothBondedDevices: ");
		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				for (BluetoothDevice d : pairedDevices) {
					CachedBluetoothDevice cachedDevice = mDeviceManager.findDevice(d);
					if(cachedDevice==null){
						cachedDevice = mDeviceManager.addDevice(mBluetoothAdapter, mProfileManager, d);
					}
					checkDeviceConnection(cachedDevice.getDevice());
				}
			}
			
		}
	}
	
	
	
	/**
	 * The target is connected only when both HFP and A2DP are disconnected, and any other device
	 * is disconnected only when both are connected. A device with one profile up is left alone;
	 * for example, a non-target device with HFP connected and A2DP disconnected gets no call.
	 */
	private void checkDeviceConnection(BluetoothDevice device){
		if(mProfileManager!=null){
			
			LocalBluetoothProfile hfpProfile = mProfileManager.getHeadsetProfile();
			LocalBluetoothProfile a2dpProfile = mProfileManager.getA2dpProfile();
			// This guard covers only the log line; the checks below test each profile for null
			// themselves.
			if(hfpProfile!=null && a2dpProfile!=null)
			Log.v(TAG, "---hpf: "+hfpProfile.getConnectionStatus(device)+" ---a2dp: "+a2dpProfile.getConnectionStatus(device));
			if(targetBTAddress!=null){
				if(device.getAddress().equals(targetBTAddress)){
					//连接
					if(hfpProfile!=null && hfpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_DISCONNECTED 
							&& a2dpProfile!=null && a2dpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_DISCONNECTED){
						connectOrdisconnect(device, true);
					}
				}else{
					//断开连接
					if(hfpProfile!=null && hfpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_CONNECTED 
							&& a2dpProfile!=null && a2dpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_CONNECTED){
						connectOrdisconnect(device, false);
					}
				}
			}
		}
	}
	 
    
	public Context getContext() {
		return mContext;
	}

	/**
	 * Closes the profiles, then unregisters the broadcast receiver and this class's callback, so
	 * the instance stops receiving events.
	 */
	public void quitApp() {

		if (mBluetoothManager != null) {
			
			mBluetoothManager.closeProfiles();
			if(mBluetoothManager.getEventManager()!=null){
				mBluetoothManager.getEventManager().unregisterReceiver();
			}
			if(mBluetoothManager.getEventManager()!=null){
				mBluetoothManager.getEventManager().unregisterCallback(mDialogDeviceStateChanged);
			}
		}
	}
	
	/**
	 * Callback registered in init; it refreshes profiles when the adapter turns on and starts
	 * connects to the target.
	 */
	private class SearchingDialogDeviceStateChanged implements
			UpdataDialogUIBluetoothDevicesStatus {
		@Override
		public void onBluetoothTurnstate(int oldState, int newState) {
			Log.v(TAG, "phone bluetooth turn state" + oldState + "--->"+ newState);
			phone_bluetooth_state = newState;
			// Once the adapter reports STATE_ON, the profile manager refreshes its local profiles.
			if (newState == BluetoothAdapter.STATE_ON) {
				if (mBluetoothManager != null) {
					mBluetoothManager.getProfileManager().updateLocalProfilesOnly();
				}
			}
		}

		@Override
		public void onBluetoothScanChanged(boolean start_or_stop) {
			Log.v(TAG, "---onBluetoothScanChanged" + app_scan_device + "--STATE"+ start_or_stop);		
		}

		@Override
		public void onBluetoothDeviceFoundChanged(BluetoothDevice device,BluetoothClass mBTclass, String name, short rssi) {
			// Only a device that was not yet cached triggers a connect, so repeated discovery
			// results for the same address do not send repeated connect requests.
			CachedBluetoothDevice mCachedDevice = mDeviceManager.findDevice(device);
			if(mCachedDevice==null){
				mCachedDevice = mDeviceManager.addDevice(mBluetoothAdapter, mProfileManager, device);
				if(targetBTAddress!=null && device.getAddress().equals(targetBTAddress)){
					connectOrdisconnect(device, true);
				}
			}
		}

		@Override
		public void onBluetoothDeviceBondChanged(BluetoothDevice device,
				int oldState, int newState, int errorCode) {
		
		}

		@Override
		public void onBluetoothProfileStateChanged(BluetoothDevice device,
				LocalBluetoothProfile mProfile, int oldState, int newState) {
			// A target profile going from connecting straight to disconnected is a failed attempt,
			// and it is retried only when both HFP and A2DP are down. mProfile must be non-null
			// here because getOrdinal is called on it.
			if(device!=null && device.getAddress()!=null && targetBTAddress!=null && device.getAddress().equals(targetBTAddress)){
				if((mProfile.getOrdinal()==BluetoothProfile.A2DP  || mProfile.getOrdinal()==BluetoothProfile.HEADSET)
						&& oldState == BluetoothProfile.STATE_CONNECTING && newState ==BluetoothProfile.STATE_DISCONNECTED){
					LocalBluetoothProfile hfpProfile = mProfileManager.getHeadsetProfile();
					LocalBluetoothProfile a2dpProfile = mProfileManager.getA2dpProfile();
					if(hfpProfile!=null && hfpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_DISCONNECTED 
							&& a2dpProfile!=null && a2dpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_DISCONNECTED){
						connectOrdisconnect(device, true);
					}
				}
			}
			
			
		}

		@Override
		public void onBluetoothDeviceNameChange(BluetoothDevice device,
				Intent intent) {
		
		}

		@Override
		public void onBluetoothSppStateChanged(BluetoothDevice device,
				int oldState, int newState,
				int id) {
			
		}
		
		@Override
		public void onBluetoothUuidchanged(BluetoothDevice device){
			
		}
	}

	public String getTargetBTAddress() {
		return targetBTAddress;
	}

	/**
	 * Only stores the address; it takes effect at the next scan, device found or profile event,
	 * and not immediately.
	 */
	public void setTargetBTAddress(String targetBTAddress) {
		Log.v(TAG, "setTargetBTAddress: "+targetBTAddress);
		this.targetBTAddress = targetBTAddress;
	}
	
	/**
	 * Reads state only and never disconnects. It sets connectedHU to true when the target has HFP
	 * or A2DP connected, and never sets it back to false.
	 */
	private void checkDeviceConnectionOnly(BluetoothDevice device){
		if(mProfileManager!=null){	
			LocalBluetoothProfile hfpProfile = mProfileManager.getHeadsetProfile();
			LocalBluetoothProfile a2dpProfile = mProfileManager.getA2dpProfile();
			if(hfpProfile!=null && a2dpProfile!=null)
			Log.v(TAG, "---hpf: "+hfpProfile.getConnectionStatus(device)+" ---a2dp: "+a2dpProfile.getConnectionStatus(device));
			if(targetBTAddress!=null){
				if(device.getAddress().equals(targetBTAddress)){
					if((hfpProfile!=null && hfpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_CONNECTED) ||
							a2dpProfile!=null && a2dpProfile.getConnectionStatus(device)==BluetoothProfile.STATE_CONNECTED){
						connectedHU = true;
					}
				}
			}
		}
	}
	
	/**
	 * If the adapter is null, connectedHU is not reset and keeps its last value. Example: the
	 * target has HFP connected and A2DP disconnected, so connectedHU becomes true and no
	 * disconnect message is sent.
	 */
	public void checkTargetDeviceConnectedOrNot(){
		Log.v(TAG, "---checkTargetDeviceConnectedOrNot: ");
		if (mBluetoothAdapter != null) {
			connectedHU = false;
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				for (BluetoothDevice d : pairedDevices) {
					checkDeviceConnectionOnly(d);
				}
			}
		}
		SendingDataHandler mHandler = SendingDataHandler.getSendingDataHandler();
		if(mHandler!=null && !connectedHU){
			mHandler.sendAPPSendHUDisconnectBT();
		}
	}
	
}
