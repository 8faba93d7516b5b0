/*
 * Turns system Bluetooth and screen broadcasts into callbacks on registered UI listeners, and
 * starts a connection once a newly bonded device has reported its service UUIDs. The constructor
 * maps each broadcast action to a handler and an integer id, adds the action to an adapter filter,
 * and registers one receiver with the application context. On each broadcast the receiver looks up
 * the handler and id by action. The inner handler switches on the id and calls a private method
 * that reads the intent extras and notifies every listener in the shared collection while holding
 * its lock. The static uuid_connect flag links bond and UUID events: bonding without known UUIDs
 * sets it, and a later UUID broadcast that carries UUIDs clears it and runs the cached device's
 * UUID path.
 */
package hk.com.quanevio.mirrorapp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public  final class BluetoothEventManager {
	private static final String PIN_CODE = "0000";
    private static final String TAG = "BEManager";
    private static final String ACTION_UUID = "android.bluetooth.device.action.UUID";
    /**
     * Single handler instance shared by every action the constructor registers; it chooses what to
     * do from the id, not from the action string.
     */
    private BluetoothAdapterToProfileChanged mAdapterToProfileChanged;
    private final IntentFilter mAdapterIntentFilter;//适配器IntentFilter
    private final IntentFilter mProfileIntentFilter;//配置文件IntentFilter
    /**
     * Both maps are keyed by the broadcast action string and always filled together by the add
     * methods, so an action in one has an entry in the other.
     */
    private final Map<String, BluetoothEventHandler> mHandlerMap;//BEM蓝牙事件处理
    private final Map<String, Integer> mHandlerMapId;// 蓝牙的事件ID
    /**
     * Listener collection; registration, removal and every notification loop synchronize on it, so
     * a listener is not added or removed while a loop is walking it.
     */
    private final Collection<UpdataDialogUIBluetoothDevicesStatus> uiBluetoothDevicesStatus = new ArrayList<UpdataDialogUIBluetoothDevicesStatus>();

    private Context mContext;
    /**
     * Used to find the cached device for bond and UUID events.
     */
    private LocalBluetoothManager mBluetoothManager;
    // 配对完成时尚无UUID，则等待UUID广播后再连接
    public static boolean uuid_connect;
    
    
    //自定义的广播（成员）
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Adapter-wide and screen broadcasts carry no EXTRA_DEVICE, so device is null for
            // them.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothEventHandler handler = mHandlerMap.get(action);
            // The id comes from the same registration as the handler and is what the switch in
            // BluetoothAdapterToProfileChanged dispatches on.
            int id = mHandlerMapId.get(action);
            
            // Input-profile broadcasts only have their extras logged here, with -1 when an extra
            // is missing; they are still passed on to any handler mapped to them.
            if (intent.getAction().equals("android.bluetooth.input.profile.action.PROTOCOL_MODE_CHANGED")) {
                Log.v(TAG, "EXTRA_PROTOCOL_MODE value: " + intent.getIntExtra("android.bluetooth.BluetoothInputDevice.extra.PROTOCOL_MODE", -1));
             } else if (intent.getAction().equals("android.bluetooth.input.profile.action.VIRTUAL_UNPLUG_STATUS")) {
                Log.v(TAG, "EXTRA_VIRTUAL_UNPLUG_STATUS value: " + intent.getIntExtra("android.bluetooth.BluetoothInputDevice.extra.VIRTUAL_UNPLUG_STATUS", -1));
            }
            
            // Handler is null only for an action that was never added through the add methods.
            if (handler != null) {
                handler.onReceive(context, intent, device,id);
            }
        }
    };
    
    
    /**
     * Uses the application context so the registration is tied to the application rather than to
     * the caller's component; the receiver is registered last, after every adapter action is in
     * the filter.
     */
    public BluetoothEventManager(LocalBluetoothManager mBluetoothManager) {
       this.mBluetoothManager = mBluetoothManager;
       this.mContext = mBluetoothManager.getContext().getApplicationContext();
       
       this.mAdapterToProfileChanged = new BluetoothAdapterToProfileChanged();
       this.mHandlerMap = new HashMap<String, BluetoothEventHandler>();
       this.mHandlerMapId =new HashMap<String,Integer>();
       this.mAdapterIntentFilter = new IntentFilter();
       this.mProfileIntentFilter = new IntentFilter();

       
       //添加默认蓝牙适配器电话和电话通信蓝牙事件处理方法
       this.addAdapterHandler(BluetoothAdapter.ACTION_STATE_CHANGED, mAdapterToProfileChanged, BroadcastAction.ACTION_STATE_CHANGED);// mAdapterToProfileChanged是BluetoothEventHandler的子实现
       this.addAdapterHandler(BluetoothAdapter.ACTION_DISCOVERY_STARTED, mAdapterToProfileChanged, BroadcastAction.ACTION_DISCOVERY_STARTED);
       this.addAdapterHandler(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, mAdapterToProfileChanged, BroadcastAction.ACTION_SCAN_MODE_CHANGED);
       this.addAdapterHandler(BluetoothDevice.ACTION_PAIRING_REQUEST, mAdapterToProfileChanged, BroadcastAction.ACTION_PAIRING_REQUEST);
       this.addAdapterHandler(BluetoothAdapter.ACTION_DISCOVERY_FINISHED,mAdapterToProfileChanged, BroadcastAction.ACTION_DISCOVERY_FINISHED);
       this.addAdapterHandler(BluetoothDevice.ACTION_BOND_STATE_CHANGED, mAdapterToProfileChanged, BroadcastAction.ACTION_BOND_STATE_CHANGED);
       this.addAdapterHandler(ACTION_UUID, mAdapterToProfileChanged, BroadcastAction.ACTION_UUID);
       this.addAdapterHandler(BluetoothDevice.ACTION_NAME_CHANGED, mAdapterToProfileChanged, BroadcastAction.ACTION_NAME_CHANGED);
       // Maps ACTION_UUID again; the second put stores the same handler and id, so the map entry
       // is unchanged.
       this.addAdapterHandler(ACTION_UUID, mAdapterToProfileChanged, BroadcastAction.ACTION_UUID);
       
       
       //注册接收screen off 广播
       this.addAdapterHandler(Intent.ACTION_SCREEN_OFF, mAdapterToProfileChanged, 30);
       //注册接收screen on 广播
       this.addAdapterHandler(Intent.ACTION_SCREEN_ON, mAdapterToProfileChanged, 31);
       
       //注册接收蓝牙扫描广播
       this.addAdapterHandler(BluetoothDevice.ACTION_FOUND, mAdapterToProfileChanged, BroadcastAction.ACTION_FOUND);
       
       
       //注册蓝牙适配器广播管理接收器
       mContext.registerReceiver(mBroadcastReceiver, mAdapterIntentFilter);// 关键
	}
    
    //添加蓝牙适配器事件处理程序
    void addAdapterHandler(String action, BluetoothEventHandler handler,int id) {
        // A repeated action replaces the earlier handler and id in both maps, so each action
        // dispatches to exactly one id.
        mHandlerMap.put(action, handler);
        mHandlerMapId.put(action, id);
        
        mAdapterIntentFilter.addAction(action);
    }

    //获取更新（更新的意思是一改变应用界面就改变）UI的蓝牙设备状态
    Collection<UpdataDialogUIBluetoothDevicesStatus> getUiBluetoothDevicesStatus() {
        // Returns the live collection itself, not a copy; the notify methods iterate it under its
        // lock.
        return uiBluetoothDevicesStatus;
    }

    //配置文件意图接收器注册
    void registerProfileIntentReceiver() {
        // Registers the same receiver object a second time with the profile filter, so profile
        // broadcasts go through the same lookup and dispatch as adapter broadcasts.
        mContext.registerReceiver(mBroadcastReceiver, mProfileIntentFilter);
    }
    
    /**
     * Same bookkeeping as addAdapterHandler, but the action goes into the profile filter used by
     * registerProfileIntentReceiver.
     */
    void addProfileHandler(String action, BluetoothEventHandler handler,int id) {
        mHandlerMap.put(action, handler);
        mHandlerMapId.put(action, id);
        mProfileIntentFilter.addAction(action);
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice per event.
     */
    void registerCallback(UpdataDialogUIBluetoothDevicesStatus bluetoothDevicesStatus) {
        synchronized (uiBluetoothDevicesStatus) {
            uiBluetoothDevicesStatus.add(bluetoothDevicesStatus);
        }
    }
    void unregisterCallback(UpdataDialogUIBluetoothDevicesStatus bluetoothDevicesStatus) {
        synchronized (uiBluetoothDevicesStatus) {
            // Removes one occurrence per call.
            uiBluetoothDevicesStatus.remove(bluetoothDevicesStatus);
        }
    }
    /**
     * 注销广播接受器
     */
    void unregisterReceiver() {
        // Unregistering the single receiver object removes both of its filter registrations,
        // adapter and profile.
        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    private  void deviceNameChange(BluetoothDevice device, Intent intent) {
        synchronized (uiBluetoothDevicesStatus) {
            for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                bdstatus.onBluetoothDeviceNameChange(device,intent);
            }
        }
    }
    private  void profileSppStateChanged(BluetoothDevice device, Intent intent,int id) {
        // A missing extra arrives as Integer.MIN_VALUE, which lies outside the range of profile
        // connection states.
        int oldState= intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
        int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);
        synchronized (uiBluetoothDevicesStatus) {
            for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                bdstatus.onBluetoothSppStateChanged(device,oldState, newState,id);
            }
        }
    }
    private   void phoneBluetoothTurnChanged(Intent intent) {
        int oldState,newState;
        // Adapter on/off states are read the same way, with Integer.MIN_VALUE when the broadcast
        // omits one.
        oldState= intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
        newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        synchronized (uiBluetoothDevicesStatus) {
            for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                bdstatus.onBluetoothTurnstate(oldState,newState);
            }
        }
    }
    /**
     * Called with true when discovery starts and false when it finishes.
     */
    private  void phoneBluetoothScanChanged(boolean isDiscoverStart) {
        synchronized (uiBluetoothDevicesStatus) {
            for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                bdstatus.onBluetoothScanChanged(isDiscoverStart);
            }
        }
    }
    private  void phoneScanHostDevicesChanged(BluetoothDevice device, Intent intent){
        Log.v(TAG, "phoneScanHostDevicesChanged: " +device.getAddress());
        if (device != null) {
            // Class, name and RSSI come from the ACTION_FOUND extras; RSSI falls back to -1 when
            // absent.
            BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -1);
            synchronized (uiBluetoothDevicesStatus) {
                for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                    bdstatus.onBluetoothDeviceFoundChanged(device,bluetoothClass,name,rssi);
                }
            }
        }
    }
    private void phoneBluetoothScanModeChanged(Intent intent){
        int oldState,newState;
        oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, Integer.MIN_VALUE);
        newState = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);
    }
    private  void hostDeviceBondstateChanged(BluetoothDevice device, Intent intent) {
        int oldState= intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
        int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
        // Reason is read by its literal extra name and is Integer.MIN_VALUE when the broadcast
        // carries none.
        int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", Integer.MIN_VALUE);
        // UUIDs are read up front; after the listeners are told, they decide whether to connect
        // now or wait for a UUID broadcast.
        ParcelUuid[] uuids = device.getUuids();
        synchronized (uiBluetoothDevicesStatus) {
            for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                bdstatus.onBluetoothDeviceBondChanged(device,oldState, newState,reason);
            }
        }
        
        Log.v(TAG, "host device show");
        // If the manager has no cached entry for this device, listeners are still notified but no
        // connection is attempted.
        CachedBluetoothDevice cachedDevice = mBluetoothManager.getCachedDeviceManager().findDevice(device);
        if (cachedDevice == null) {
        }
        else{
            // Only a new state of BOND_BONDED leads to a connection. Example: a change from 11 to
            // 12 with null UUIDs sets uuid_connect, and a later ACTION_UUID carrying two UUIDs
            // clears it and runs onUuidChanged.
            if(newState == BluetoothDevice.BOND_BONDED){
                if(uuids != null){
                    cachedDevice.connect(false);
                }
                else{
                    uuid_connect = true;
                }
            }
        }
    }
    private  void hostDeviceUuidsStateChanged(BluetoothDevice device, Intent intent) {
        // EXTRA_UUID is read as a Parcelable array; a broadcast without it does nothing here.
        Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
        if(uuids != null){
            CachedBluetoothDevice cachedDevice = mBluetoothManager.getCachedDeviceManager().findDevice(device);

            // Acts only while a bond is waiting on UUIDs; the flag is static and not per device,
            // and clearing it first means later UUID broadcasts do nothing until another bond
            // finishes without UUIDs.
            if ( cachedDevice != null && uuids != null && uuids.length > 0 &&  uuid_connect== true) {
                uuid_connect = false;
                synchronized (uiBluetoothDevicesStatus) {
                    for (UpdataDialogUIBluetoothDevicesStatus bdstatus : uiBluetoothDevicesStatus) {
                        bdstatus.onBluetoothUuidchanged(device);
                    }
                }
                // Listeners are told before the cached device reacts to its new UUIDs.
                cachedDevice.onUuidChanged();
            }
        }
    }
    /**
     * Dispatches on the id passed from the receiver, so one instance serves every action; an id
     * with no matching case produces only the log line.
     */
    private class  BluetoothAdapterToProfileChanged implements BluetoothEventHandler {
        public void onReceive(Context context, Intent intent, BluetoothDevice device,int id) {
            Log.v(TAG,"Bluetooth device[" + device+ "]Intent " + "[" + intent + "] " +"event " + "["+id+"]");
            
            switch(id){
	        	case BroadcastAction.ACTION_STATE_CHANGED:
	        		phoneBluetoothTurnChanged(intent);
	        	break;
	        	case BroadcastAction.ACTION_DISCOVERY_STARTED:
	        		phoneBluetoothScanChanged(true);
	        	break;
	        	case BroadcastAction.ACTION_SCAN_MODE_CHANGED:
	        		phoneBluetoothScanModeChanged(intent);
	        	break;
	        	case BroadcastAction.ACTION_DISCOVERY_FINISHED:
	        		phoneBluetoothScanChanged(false);
	        	break;
        		case BroadcastAction.ACTION_FOUND:
        			phoneScanHostDevicesChanged(device,intent); 
	        	break;
        		case BroadcastAction.ACTION_NAME_CHANGED:
        			deviceNameChange(device,intent);
	        	break;
	        	case BroadcastAction.ACTION_BOND_STATE_CHANGED:
	        		hostDeviceBondstateChanged(device,intent);
	        	break;
	        	case BroadcastAction.ACTION_UUID:
	        		hostDeviceUuidsStateChanged(device,intent);
	        	break;
	          	case BroadcastAction.ACTION_SPP_CONNECTION_STATE_CHANGED:
	          		// The SPP id is forwarded to listeners unchanged, together with the previous
	          		// and new profile states.
	          		profileSppStateChanged(device,intent,BroadcastAction.ACTION_SPP_CONNECTION_STATE_CHANGED);
	        	break;
            }
        }
    }
    /**
     * Implementations receive the device extra, which can be null, and the id registered with the
     * action.
     */
    interface BluetoothEventHandler {
        void onReceive(Context context, Intent intent, BluetoothDevice device,int id);
    }
}
