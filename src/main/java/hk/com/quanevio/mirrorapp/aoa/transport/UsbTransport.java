/*
 * Moves framed protocol messages between the app and a USB accessory in Android Open Accessory
 * mode. requestConnect picks the first attached accessory. Once permission is held, or granted
 * through the AccessoryReceiver broadcast, setAccessory opens its descriptor, wraps it in an input
 * and an output stream, and starts a CommunicationThread. That thread checks incoming frames and
 * hands them to the ReceivedDataListener held by the AOACommunicateListener singleton. Outgoing
 * data comes in through aoaServiceListener, which frames it and writes it to the output stream. A
 * USB_STATE disconnect closes the descriptor and detaches that sender.
 */
package hk.com.quanevio.mirrorapp.aoa.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import hk.com.quanevio.mirrorapp.aoa.listener.AOACommunicateListener;
import hk.com.quanevio.mirrorapp.aoa.listener.AOAServiceListener;
import hk.com.quanevio.mirrorapp.aoa.listener.ReceivedDataListener;
import hk.com.quanevio.mirrorapp.aoa.tools.GlobalTools;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbTransport {
	private static final String TAG = "UsbTransport";
	/**
	 * Custom action used both for the permission PendingIntent and to recognise the reply in
	 * AccessoryReceiver, so both places must use this same string.
	 */
	private static final String ACTION_USB_PERMISSION = "com.hk.quanevio.cci.alexadock.action.USB_PERMISSION"; 
	/**
	 * Index of the first payload byte in a frame: 2 prefix bytes plus 3 command bytes plus 4
	 * length bytes.
	 */
	private static final int T_VALID_DATA_START = 9;
	/**
	 * Bytes a frame carries besides its payload, so a frame with an n-byte payload is n + 12 bytes
	 * long.
	 */
	private static final int T_INFO_DATA_LEN = 12;  // prefix 2 bytes, command 3 bytes, length 4 bytes, checksum 1 byte, end 2 bytes
	private Listener mListener;
	private UsbManager mUsbManager;
	private UsbAccessory mAccessory = null;
	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream = null;
	private FileOutputStream mOutputStream = null;
	private Context mContext;
	private CommunicationThread mCommunicationThread;
	/**
	 * 0 when no descriptor is open, 3 while openTransport runs, and 1 once setAccessory or
	 * requestConnect has set an accessory; requestConnect only looks for accessories while it is
	 * 0.
	 */
	private int mStatus;
	private AccessoryReceiver mAccessoryReceiver;

	public interface Listener {
		public void onAccessoryOpened();

		public void onLoseAccessory();
	}

	/**
	 * Listens for the permission reply and USB_STATE from construction on; aoaServiceListener is a
	 * field initializer, so it is already built when it is handed to the singleton here.
	 */
	public UsbTransport(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);
		mStatus = 0;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction("android.hardware.usb.action.USB_STATE");
		mAccessoryReceiver = new AccessoryReceiver();
		mContext.registerReceiver(mAccessoryReceiver, filter);
		AOACommunicateListener.getCommunicateListener().setAOAServiceListener(aoaServiceListener);
	}

	/**
	 * Does nothing unless a descriptor is open; it also unregisters the receiver, so later
	 * permission and USB_STATE broadcasts no longer reach this object. The streams are dropped
	 * rather than closed, and the reader thread's loop ends once its pending read returns or
	 * throws.
	 */
	private void closeTransport() {
		if (mFileDescriptor != null) {
			try {
				mFileDescriptor.close();
				if (mAccessoryReceiver != null) {
					mContext.unregisterReceiver(mAccessoryReceiver);
					mAccessoryReceiver = null;
				}
				mInputStream = null;
				mOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			mStatus = 0;
		}
	}

	/**
	 * Returns 0 whenever an accessory is set, even if openAccessory yields null and nothing opens,
	 * and -1 only when mAccessory is null; the listener is told before the reader thread starts.
	 */
	private int openTransport() {
		if (mAccessory != null) {
			mStatus = 3;
			mFileDescriptor = mUsbManager.openAccessory(mAccessory);
			if (mFileDescriptor != null) {
				FileDescriptor fd = mFileDescriptor.getFileDescriptor();
				mInputStream = new FileInputStream(fd);
				mOutputStream = new FileOutputStream(fd);
				// a lost accessory took this transport off as the sender; an opened one puts it back
				AOACommunicateListener.getCommunicateListener().setAOAServiceListener(aoaServiceListener);
				Log.v(TAG, "---openTransport successful ");
				if (mListener != null) {
					mListener.onAccessoryOpened();
				}
				startCommunication();
			}
			
			return 0;
		}
		return -1;
	}

	/**
	 * Passing the same instance does nothing; a different one first closes the old descriptor. The
	 * status becomes 1 after the open attempt, overwriting the 3 that openTransport set.
	 */
	private void setAccessory(UsbAccessory accessory) {
		if (mAccessory != accessory) {
			if (mAccessory != null) {
				closeTransport();
			}
			mAccessory = accessory;
			if (mAccessory != null) {
				openTransport();
				mStatus = 1;
			} else {
				mStatus = 0;
			}
		}
	}

	/**
	 * closeTransport removes the receiver only when a descriptor was open, so it is removed here
	 * as well; the null check keeps it from being unregistered twice.
	 */
	public void disconnect() {
		closeTransport();
		if (mAccessoryReceiver != null) {
			mContext.unregisterReceiver(mAccessoryReceiver);
			mAccessoryReceiver = null;
		}
		if (mAccessory != null) {
			mAccessory = null;
		}
		mStatus = 0;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getVersion() {
		if (mAccessory != null) {
			return mAccessory.getVersion();
		} else {
			return null;
		}
	}

	/**
	 * Only looks while mStatus is 0 and takes the first listed accessory; without permission it
	 * asks the system, whose reply reaches AccessoryReceiver, which calls setAccessory on a grant.
	 */
	public void requestConnect() {
		UsbAccessory accessory = null;

		if (mStatus == 0) {
			UsbAccessory[] accessories = mUsbManager.getAccessoryList();
			if (accessories != null) {
				accessory = accessories[0];
			}
		}

		if (accessory != null) {
			Log.v(TAG,"---requestConnect 6");
			if (mUsbManager.hasPermission(accessory)) {
				setAccessory(accessory);
				mStatus = 1;
			} else {
				Log.v(TAG,"usb manager send permission request");
				PendingIntent permissionIntent = PendingIntent.getBroadcast(
						mContext, 0, new Intent(
								ACTION_USB_PERMISSION),
						0);
				mUsbManager.requestPermission(accessory, permissionIntent);
			}
		} else {
			Log.v(TAG,"usb manager accessory is null");
		}
	}

	/**
	 * Returns count on success and -1 when no accessory or stream is set or the write throws;
	 * there is no partial count.
	 */
	public int write(byte[] buffer, int offset, int count) {
		if (mAccessory == null || mOutputStream == null) {
			return -1;
		}
		
		try {
			mOutputStream.write(buffer, offset, count);
			return count;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
	}

	public void registerListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Clears the listener only if it is the same instance, so a stale caller cannot drop a newer
	 * listener.
	 */
	public void unregisterListener(Listener listener) {
		if (mListener == listener) {
			mListener = null;
		}
	}

	private final class AccessoryReceiver extends BroadcastReceiver {
		private long mReceivedUsbStateTime = 0;
		
		public void onReceive(Context context, Intent intent) {
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				UsbAccessory accessory = intent
						.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
						false)) {
					setAccessory(accessory);
				} else {
					Log.v(TAG,"usb configure fail");
				}
			} else if ("android.hardware.usb.action.USB_STATE".equals(intent.getAction())) {
				boolean connected = intent.getBooleanExtra(
						"connected", false);
				Log.v(TAG, "ACTION_USB_STATE: " + connected);
				if (!connected) {
					// ignore disconnect broadcasts arriving within 300 ms of the previous one
					if (mReceivedUsbStateTime + 300L > System.currentTimeMillis()) {
						Log.e(TAG, "Disconnect broadcast(Usb State) too frequently, ignore it");
						return;
					}
					// The timestamp moves only on a disconnect that is acted on, so ignored
					// broadcasts do not extend the 300 ms window.
					mReceivedUsbStateTime = System.currentTimeMillis();
					closeTransport();
					if (mListener != null) {
						mListener.onLoseAccessory();
					}
					// Detaches the sender so outgoing data no longer reaches this closed
					// transport; openTransport registers it again.
					AOACommunicateListener.getCommunicateListener().setAOAServiceListener(null);
				}
			}
		}
	}
	
	/**
	 * sendData holds 3 command bytes, then the payload. Example: {c0,c1,c2,p0,p1} gives cmdLength
	 * 2 and a 14-byte frame 'A','R',c0,c1,c2,0,0,0,2,p0,p1,checksum,0x0D,0x0A. Null input yields
	 * null.
	 */
	private byte[] getCompleteProtocolData(byte[] sendData){
		if(sendData != null){
			int cmdLength = (sendData.length - 2) - 1;
			int length = cmdLength + T_INFO_DATA_LEN;
			int i = 0;
			byte[] frame = new byte[length];
			int checksum = 0x00;
			frame[0] = 0x41;//'A'
			frame[1] = 0x52;//'R'
			frame[2] = sendData[0];
			frame[3] = sendData[1];
			frame[4] = sendData[2];
			frame[5] = (byte)((cmdLength>>24)&0xFF);
			frame[6] = (byte)((cmdLength>>16)&0xFF);
			frame[7] = (byte)((cmdLength>>8)&0xFF);
			frame[8] = (byte)((cmdLength)&0xFF);
			
			// sendData index T_VALID_DATA_START + i - 6 equals 3 + i, the payload right after the
			// command bytes; each payload byte is added to the checksum as a signed value.
			for(i = 0;i < cmdLength; i++){
				frame[T_VALID_DATA_START + i] = sendData[T_VALID_DATA_START + i -6];
				checksum += sendData[T_VALID_DATA_START + i -6];
			}
			
			// Both branches store the low 8 bits of the sum; for example, a sum of 0x1F4 writes
			// 0xF4.
			if (checksum > 0x100) {
				frame[length - 3] = (byte)(checksum & 0xFF);
			} else {
				frame[length - 3] = (byte)(checksum);
			}
			
			frame[length - 2] = 0x0D;
			frame[length - 1] = 0x0A;
			return frame;
		}
		return null;
	}
	
	private class CommunicationThread extends Thread {
		public CommunicationThread() {
			Log.v(TAG,"---CommunicationThread");
		}

		/**
		 * Reads until the stream is cleared or replaced or a read throws, then, if they are still
		 * its own, closes both streams and clears them, which also makes write() return -1.
		 */
		public void run() {
			// Each read is treated as one whole frame; analyseReceivedData passes over any read
			// whose size does not match its length field.
			byte[] buffer = new byte[1024];
			int ret = 0;
			FileInputStream inputStream = mInputStream;
			
			// The stream is captured once, so a new stream from a later openTransport, or null
			// from closeTransport, ends this loop at its next check; a read returning no bytes
			// just loops again.
			while (inputStream != null && inputStream == mInputStream) {
				try {
					ret = inputStream.read(buffer);
					if (ret > 0) {
						Log.v(TAG,"received data: " + GlobalTools.toHex(buffer, ret));
						// The copy gives the listener exactly the bytes read instead of the reused
						// 1024-byte buffer.
						byte []rData = new byte[ret];
						System.arraycopy(buffer, 0, rData, 0, ret);
						analyseReceivedData(rData);
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			try {
				// streams that the transport closed or replaced meanwhile are not this thread's
				if (inputStream != null && inputStream == mInputStream) {
					mInputStream.close();
					if (mOutputStream != null) {
						mOutputStream.close();
					}
					mInputStream = null;
					mOutputStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Accepts a read only if it starts with lowercase 'ar', has at least 9 bytes and its size
		 * equals the length field plus 12; the checksum and end bytes are not inspected. The
		 * listener gets the 3 command bytes followed by the payload, the same layout
		 * sendCommunicationData takes. For example, a 14-byte frame with length 2 yields 5 bytes.
		 */
		private void analyseReceivedData(byte[] data) {
			if (data != null) {
				byte[] lengthBytes = new byte[4];
				int dataLen = 0; 
				int receivedDataLen = data.length;
				if ((receivedDataLen >= T_VALID_DATA_START)
						&& (data[0] == 0x61 && data[1] == 0x72)) {// check prefix 'ar'
					System.arraycopy(data, 5, lengthBytes, 0, 4);
					dataLen = GlobalTools.bytesToInt2(lengthBytes);
					if (dataLen >= 0 && receivedDataLen == dataLen + T_INFO_DATA_LEN) {
						ReceivedDataListener listener = AOACommunicateListener
								.getCommunicateListener()
								.getReceivedDataListener();
						if (listener != null) {
							byte[] protocolData = new byte[dataLen + 3];
							protocolData[0] = data[2];
							protocolData[1] = data[3];
							protocolData[2] = data[4];
							System.arraycopy(data, T_VALID_DATA_START, protocolData, 3,	dataLen);
							listener.onDataReceived(protocolData);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The previous thread is not stopped here; it leaves its loop because its captured stream no
	 * longer matches mInputStream.
	 */
	private void startCommunication() {
		Log.v(TAG,"---manageConnectedSocket");

		if (mCommunicationThread != null) {
			mCommunicationThread = null;
		}
		mCommunicationThread = new CommunicationThread();
		mCommunicationThread.start();
	}
	
	private final AOAServiceListener aoaServiceListener = new AOAServiceListener() {

		public void detectDevice() {
		}

		// data must hold at least the 3 command bytes; the frame goes out in one write whose
		// result is discarded.
		public void sendCommunicationData(byte[] data) {
			byte[] sendData = getCompleteProtocolData(data);
			UsbTransport.this.write(sendData, 0, sendData.length);
		}	
		
	};
}
