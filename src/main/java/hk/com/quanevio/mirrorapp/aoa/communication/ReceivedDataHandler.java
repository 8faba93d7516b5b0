/*
 * Receives packets through AOACommunicateListener and turns them into app broadcasts and replies.
 * Packets carry a flag byte at index 0, the command code in bytes 1–2 and the payload after that.
 * onDataReceived queues every packet of three or more bytes to a background DataThread. It then
 * either reports the code to SendingDataHandler so a pending request can complete, or, for
 * acknowledgement packets (code 241), reacts to the acknowledged command itself. DataThread drains
 * the queue in order, asks SendingDataHandler to acknowledge packets flagged 0x01, and passes each
 * packet to analyseReceivedData, which dispatches on the command code.
 */
package hk.com.quanevio.mirrorapp.aoa.communication;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.com.quanevio.mirrorapp.aoa.listener.AOACommunicateListener;
import hk.com.quanevio.mirrorapp.aoa.listener.ReceivedDataListener;
import hk.com.quanevio.mirrorapp.aoa.tools.GlobalTools;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class ReceivedDataHandler implements ReceivedDataListener {
    private static final String TAG = "ReceivedDataHandler";

    /**
     * Created by the first getReceivedDataHandler call; the context given then is the one kept in
     * mContext.
     */
    private static ReceivedDataHandler sInstance;
    private LinkedList<TaskUnit> taskQueue;
    private DataThread mDataThread;
    private Context mContext;

    /**
     * DataThread's constructor creates taskQueue, so the queue exists before the thread starts
     * taking from it.
     */
    public ReceivedDataHandler(Context context) {
        mContext = context;

        AOACommunicateListener.getCommunicateListener().setReceivedDataListener(this);

        mSendingDataHandler = SendingDataHandler.getSendingDataHandler();

        mDataThread = new DataThread();
        mDataThread.start();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized ReceivedDataHandler getReceivedDataHandler(Context context) {
        if (sInstance == null) {
            sInstance = new ReceivedDataHandler(context);
        }

        return sInstance;
    }


    private SendingDataHandler mSendingDataHandler;

    @Override
    public void onDataReceived(byte[] receivedBytes) {
        if (receivedBytes == null || receivedBytes.length < 3) {
            return;
        }

        int commandCode = GlobalTools.bytesToInt(receivedBytes[1], receivedBytes[2]);

        TaskUnit taskUnit = new TaskUnit();
        taskUnit.setData(receivedBytes);
        mDataThread.addLastData(taskUnit);

        // A reply carries the request's code plus one, so the code is lowered by one before
        // matching. For example, a received 164 is passed as 163 and completes a pending
        // sendAppGetDeviceInfo request.
        if (commandCode != 241) {
            Log.v(TAG, "coming cmd=" + commandCode);
            if (mSendingDataHandler != null) {
                mSendingDataHandler.returnDataUpdate(commandCode - 1);
            }
        } else {
            // acknowledgement of a command sent by this side
            int ackCommandCode = GlobalTools.bytesToInt(receivedBytes[3], receivedBytes[4]);
            Log.v(TAG, "coming ack cmd=" + ackCommandCode);

            // Acks of 160 and 161 each pull the next wallpaper chunk, so the transfer advances one
            // chunk per ack.
            if (ackCommandCode == 6) {
                Intent ackIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_SCREEN_INFO_ACK");
                mContext.sendBroadcast(ackIntent);
            } else if (ackCommandCode == 160) {
                mSendingDataHandler.sendWallpaperData();
            } else if (ackCommandCode == 161) {
                mSendingDataHandler.sendWallpaperData();
            } else if (ackCommandCode == 165) {
                Intent wallpaperAckBroad = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_APP_RESET_DEVICE_WALLPAPER_ACK");
                mContext.sendBroadcast(wallpaperAckBroad);
            }
        }
    }


    /**
     * Runs on DataThread. Ack packets (code 241) also arrive here and fall through to default.
     */
    private void analyseReceivedData(byte[] receivedData) {
        int commandCode = GlobalTools.bytesToInt(receivedData[1], receivedData[2]);
        Log.v(TAG, "---analyseReceivedData---" + commandCode);
        switch (commandCode) {
            case 1:
                mContext.sendBroadcast(new Intent(
                        "hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_RESTART_SCREEN_SHOT"));
                break;
            case 517:
                // Every packet is at least 3 bytes long (checked in onDataReceived), so this size
                // is never negative. The payload is broadcast only when it is longer than 10
                // bytes: a 14-byte packet yields 11 bytes and is sent, while a 13-byte packet
                // yields 10 and is dropped.
                byte[] infoData = new byte[receivedData.length - 3];

                if (infoData.length > 10) {
                    try {
                        System.arraycopy(receivedData, 3, infoData, 0, infoData.length);
                        String infoJson = new String(infoData, "utf8");

                        Intent huInfoIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO");
                        huInfoIntent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO", infoJson);
                        mContext.sendBroadcast(huInfoIntent);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 21:
                Log.v(TAG, "---data: " + receivedData.length);
                // Only a 10-byte packet is used: 3 header bytes, 6 MAC bytes at indices 3–8 and
                // the auto-connection flag at index 9.
                if (receivedData.length == 10) {
                    byte[] macBytes = new byte[6];
                    System.arraycopy(receivedData, 3, macBytes, 0, macBytes.length);
                    String macAddress = GlobalTools.bytesToHexString(macBytes);

                    byte autoConnection = receivedData[9];
                    Log.v(TAG, "---macAddress: " + macAddress + "---autoBT: " + autoConnection);

                    Intent intent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS");
                    intent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_BT_MAC_ADDRESS", macAddress);
                    // The cast sign-extends, so receivers get an int and a flag byte of 0xFF
                    // arrives as -1.
                    intent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_BT_AUTO_CONNECTION_FLAG", (int) autoConnection);
                    mContext.sendBroadcast(intent);
                }
                break;
            case 22:
                Intent huBtConnectedIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_BT_CONNECTED");
                mContext.sendBroadcast(huBtConnectedIntent);
                break;
            case 162:
                // wallpaper setting done

                Intent wallpaperIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_WALLPAPER_SET_DONE");
                // Put as a byte extra, so receivers must read it as a byte.
                wallpaperIntent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_WALLPAPER_SET_DONE", receivedData[3]);
                mContext.sendBroadcast(wallpaperIntent);

                // Clears the sending side's wallpaper state so that setWallpaperBytes will accept
                // a new image.
                mSendingDataHandler.setWallpaperDone();
                break;
            case 164:
                int dataLen = receivedData.length;
                // The name starts at index 14 and bytes 3–13 are skipped. A 20-byte packet gives a
                // 6-byte name, decoded with the platform default charset.
                if (dataLen > 14) {
                    byte[] nameBytes = new byte[dataLen - 14];
                    System.arraycopy(receivedData, 14, nameBytes, 0, nameBytes.length);

                    String deviceName = new String(nameBytes);

                    Intent deviceNameIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME");
                    deviceNameIntent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME", deviceName);
                    mContext.sendBroadcast(deviceNameIntent);
                }

                break;

            default:
                break;
        }


    }


    /**
     * Consumes the received-packet queue one packet at a time, in the order it was filled.
     */
    private class DataThread extends Thread {
        private boolean isRunning = true;
        private TaskUnit currentTask;


        public DataThread() {
            if (taskQueue == null) {
                taskQueue = new LinkedList<TaskUnit>();
            }
        }

        /**
         * Both add methods lock this thread object, the same monitor run waits on, and their
         * notify wakes it.
         */
        private void addLastData(TaskUnit taskUnit) {
            synchronized (this) {
                taskQueue.addLast(taskUnit);
                notify();
            }
        }

        private void addFirstData(TaskUnit taskUnit) {
            synchronized (this) {
                taskQueue.addFirst(taskUnit);
                notify();
            }
        }


        @Override
        public void run() {
            while (isRunning) {
                try {

                    // the queue is read and waited on under the lock that each add takes
                    synchronized (this) {
                        if (taskQueue.size() == 0) {
                            wait();
                            // After a wake-up, continue goes back to the loop test and rechecks
                            // the queue instead of assuming it holds a packet.
                            continue;
                        }
                        currentTask = taskQueue.pollFirst();
                    }
                    byte[] data = currentTask.getData();

                    if (data != null) {
                        // packets flagged with 0x01 need an acknowledgement
                        if (data[0] == 0x01) {
                            if (mSendingDataHandler != null) {
                                // The ack is queued at the head of the sending queue, so it goes
                                // out before sends already waiting there.
                                mSendingDataHandler.sendAckBack(data[1], data[2]);
                            }
                        } else if (data[0] == 0x00) {

                        }
                    }
                    // Every packet is analysed, whatever its flag byte.
                    analyseReceivedData(data);


                } catch (Exception e) {

                    // Catching here keeps the loop alive after a malformed packet, such as a code
                    // 162 packet with no byte 3.
                    Log.v(TAG, "TASK make a mistakes " + e.toString());
                }

            }
        }
    }

}
