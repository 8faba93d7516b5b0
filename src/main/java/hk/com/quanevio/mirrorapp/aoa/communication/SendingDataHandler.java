/*
 * Builds outgoing command packets and sends them in order through the AOAServiceListener on a
 * background TaskThread. Each packet is a flag byte, a two-byte command code from
 * GlobalTools.intToBytes, and a payload. Tasks marked needRespond stay current and are resent on a
 * timer until ReceivedDataHandler reports a reply whose code is one higher, or until the retry
 * limit drops them. Wallpaper transfer keeps state in wallpaperBytes, currentPackageNum and
 * packageSum. setWallpaperBytes sends a header, each ack of 160 or 161 pulls the next chunk via
 * sendWallpaperData, and setWallpaperDone resets the state.
 */
package hk.com.quanevio.mirrorapp.aoa.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import hk.com.quanevio.mirrorapp.aoa.listener.AOACommunicateListener;
import hk.com.quanevio.mirrorapp.aoa.listener.AOAServiceListener;
import hk.com.quanevio.mirrorapp.aoa.tools.GlobalTools;

import java.util.LinkedList;

public class SendingDataHandler {
    private static final String TAG = "SendingDataHandler";
    private static SendingDataHandler mInstance;
    private LinkedList<TaskUnit> taskQueue;
    private TaskThread mTaskThread;

    private byte[] wallpaperBytes;

    /**
     * Each wallpaper chunk carries up to 65536 bytes.
     */
    private static final int WALLPAPER_PACKAGE_SIZE = 64 * 1024;
    /**
     * currentPackageNum is the index of the next chunk to send; packageSum is the chunk count for
     * the current image.
     */
    private int currentPackageNum = 0;
    private int packageSum = 0;

    private AOACommunicateListener mAOACommunicateListener;


    /**
     * TaskThread's constructor creates a Handler without a Looper argument, which binds it to the
     * calling thread's Looper. The first getSendingDataHandler call must therefore come from a
     * thread that has a Looper, or the Handler constructor throws. Resend timer ticks then run on
     * that thread.
     */
    public SendingDataHandler() {
        mAOACommunicateListener = AOACommunicateListener.getCommunicateListener();

        mTaskThread = new TaskThread();
        mTaskThread.start();

    }

    public static synchronized SendingDataHandler getSendingDataHandler() {
        if (mInstance == null) {
            mInstance = new SendingDataHandler();
        }

        return mInstance;
    }


    public void returnDataUpdate(int commandCode) {
        if (mTaskThread != null) {
            mTaskThread.returnDataUpdate(commandCode);
        }
    }

    /**
     * When no AOAServiceListener is registered the packet is dropped silently, and the task still
     * counts as sent.
     */
    private void sendData(byte[] data) {
        AOAServiceListener aoaService = mAOACommunicateListener.getAOAServiceListener();
        if (aoaService != null) {
            aoaService.sendCommunicationData(data);
        }
    }


    /**
     * With needRespond true the task stays current and is resent until a matching reply arrives or
     * the retry limit is reached.
     */
    public void sendBasicCommand(byte[] data, boolean needRespond) {
        TaskUnit task = new TaskUnit();
        task.setData(data);
        task.setNeedRespond(needRespond);
        mTaskThread.addLastData(task);
    }

    /**
     * Echoes the received command bytes. Queued at the head, it goes out before waiting sends but
     * after the task already in flight.
     */
    public void sendAckBack(byte mainCmd, byte spareCmd) {
        byte[] ackData = new byte[5];
        ackData[0] = 0x00;
        ackData[1] = 0x00;
        ackData[2] = (byte) 0xf0;

        ackData[3] = mainCmd;
        ackData[4] = spareCmd;

        TaskUnit task = new TaskUnit();
        task.setData(ackData);
        task.setNeedRespond(false);
        mTaskThread.addFirstData(task);
    }

    public void sendH264Data(byte[] data) {
        if (data == null) {
            Log.v(TAG, "No data");
            return;
        }

        // Adds a 3-byte header in front of the payload: flag 0x00 and command 4.
        byte[] b = new byte[data.length + 3];
        b[0] = 0x00;
        byte[] cmd = GlobalTools.intToBytes(4);
        b[1] = cmd[0];
        b[2] = cmd[1];
        System.arraycopy(data, 0, b, 3, data.length);
        sendBasicCommand(b, false);
    }

    public void sendScreenInfoData(int orientation, int dpi, int width, int height) {
        // Nothing is sent when orientation, width or height is zero.
        if (orientation == 0 || width == 0 || height == 0) {
            return;
        }
        byte[] b = new byte[9];

        b[0] = 0x01;

        byte[] cmd = GlobalTools.intToBytes(6);
        b[1] = cmd[0];
        b[2] = cmd[1];

        b[3] = (byte) orientation;

        byte[] bWidth = GlobalTools.intToBytes(width);
        b[4] = bWidth[0];
        b[5] = bWidth[1];

        byte[] bHeight = GlobalTools.intToBytes(height);
        b[6] = bHeight[0];
        b[7] = bHeight[1];

        // The cast keeps only the low 8 bits, so a dpi of 480 goes out as the byte -32.
        b[8] = (byte) dpi;

        sendBasicCommand(b, false);
    }

    public void sendOrientationChange(int orientation, int rotation, int width, int height) {
        if (orientation == 0 || width == 0 || height == 0) {
            return;
        }
        byte[] b = new byte[5];

        b[0] = 0x00;

        byte[] cmd = GlobalTools.intToBytes(7);
        b[1] = cmd[0];
        b[2] = cmd[1];

        b[3] = (byte) orientation;
        b[4] = (byte) rotation;

        sendBasicCommand(b, false);
    }


    public void sendAPPSendHUDisconnectBT() {
        Log.v(TAG, "---sendAPPSendHUDisconnectBT: ");
        byte[] b = new byte[3];

        b[0] = 0x00;

        byte[] cmd = GlobalTools.intToBytes(23);
        b[1] = cmd[0];
        b[2] = cmd[1];

        sendBasicCommand(b, false);
    }


    /**
     * Accepts a new image only while no transfer is in progress; otherwise it returns false and
     * sends nothing. It keeps a reference to the caller's array.
     */
    public boolean setWallpaperBytes(byte[] data, int fileType) {
        boolean result = false;
        if (wallpaperBytes == null) {
            wallpaperBytes = data;
            result = true;
            // The header must go first, because the ack of command 160 triggers sendWallpaperData
            // for chunk 0.
            sendWallpaperTypeAndSize(data.length, fileType);
        }
        return result;
    }

    private void sendWallpaperTypeAndSize(int wallpaperLen, int fileType) {
        byte[] b = new byte[11];

        b[0] = 0x01;
        byte[] cmd = GlobalTools.intToBytes(160);
        b[1] = cmd[0];
        b[2] = cmd[1];

        byte[] type = GlobalTools.intToBytes(fileType);
        b[3] = type[0];
        b[4] = type[1];

        byte[] len = GlobalTools.intToBytes2(wallpaperLen);
        b[5] = len[0];
        b[6] = len[1];
        b[7] = len[2];
        b[8] = len[3];


        // Ceiling division: 150000 bytes gives 2 full chunks plus 1 partial chunk, so 3; 131072
        // bytes gives exactly 2.
        packageSum = wallpaperLen / WALLPAPER_PACKAGE_SIZE + (wallpaperLen % WALLPAPER_PACKAGE_SIZE == 0 ? 0 : 1);
        byte[] sumBytes = GlobalTools.intToBytes(packageSum);
        b[9] = sumBytes[0];
        b[10] = sumBytes[1];


        sendBasicCommand(b, false);
    }

    /**
     * Called once per ack. Does nothing once every chunk has been sent, or before a header has
     * been sent.
     */
    public void sendWallpaperData() {
        if (currentPackageNum < packageSum) {
            int dataLen;
            if (currentPackageNum < packageSum - 1) {
                dataLen = WALLPAPER_PACKAGE_SIZE;
            } else {
                // For the last chunk of a 150000-byte image: 150000 − 2×65536 = 18928 bytes.
                dataLen = wallpaperBytes.length - currentPackageNum * WALLPAPER_PACKAGE_SIZE;
            }


            // The 5 header bytes are the flag, command 161 and the two-byte chunk index.
            byte[] b = new byte[dataLen + 5];
            b[0] = 0x01;

            byte[] cmd = GlobalTools.intToBytes(161);
            b[1] = cmd[0];
            b[2] = cmd[1];

            byte[] currentWallNum = GlobalTools.intToBytes(currentPackageNum);
            b[3] = currentWallNum[0];
            b[4] = currentWallNum[1];

            System.arraycopy(wallpaperBytes, currentPackageNum * WALLPAPER_PACKAGE_SIZE, b, 5, dataLen);

            // The index advances before the packet is queued, so the next ack sends the following
            // chunk.
            currentPackageNum++;
            sendBasicCommand(b, false);
        }
    }

    /**
     * Invoked by ReceivedDataHandler when the device reports code 162.
     */
    public void setWallpaperDone() {
        currentPackageNum = 0;
        packageSum = 0;
        wallpaperBytes = null;
    }


    public void sendAppGetDeviceInfo() {
        byte[] b = new byte[3];

        b[0] = 0x00;

        byte[] cmd = GlobalTools.intToBytes(163);
        b[1] = cmd[0];
        b[2] = cmd[1];

        // Needs a response, so it is resent until a reply with code 164 arrives.
        sendBasicCommand(b, true);
    }

    public void sendAppResetDeviceWallpaper(int fileType) {
        byte[] b = new byte[4];

        b[0] = 0x01;

        byte[] cmd = GlobalTools.intToBytes(165);
        b[1] = cmd[0];
        b[2] = cmd[1];
        b[3] = (byte) fileType;

        sendBasicCommand(b, false);
    }

    public void sendAppGetVersion() {
        byte[] b = new byte[3];

        b[0] = 0x01;

        byte[] cmd = GlobalTools.intToBytes(516);
        b[1] = cmd[0];
        b[2] = cmd[1];

        sendBasicCommand(b, false);
    }


    // send data to AOA + ensure end

    private class TaskThread extends Thread {
        /**
         * LOCK guards taskQueue and is the monitor that run waits on and that every wake-up
         * notifies.
         */
        private Object LOCK = new Object();
        private boolean isRunning = true;
        /**
         * the next resend message delay time(ms)
         */
        private int RESEND_DELAY_TIME = 800;
        /**
         * the count of how many time will resend
         */
        private static final int DATA_RESEND_TOTAL_COUNT = 5;
        /**
         * Counts the resend timer ticks for the current task.
         */
        private int currentResendCount = 0;
        private TaskUnit currentTask;

        private static final int MSG_RESEND_WHAT = 0;
        private Handler handler = null;

        public TaskThread() {
            if (taskQueue == null) {
                taskQueue = new LinkedList<TaskUnit>();
            }
            // Each timer tick increments the count. Ticks 1–4 wake run to resend and schedule the
            // next tick, and tick 5 drops the task. That makes one send plus four resends, with
            // the task dropped about 4 seconds after the first send.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_RESEND_WHAT:
                            currentResendCount++;
                            if (currentResendCount < DATA_RESEND_TOTAL_COUNT) {
                                synchronized (LOCK) {
                                    LOCK.notify();
                                }
                                Log.v(TAG, "current resend time = " + currentResendCount);
                                handler.sendEmptyMessageDelayed(MSG_RESEND_WHAT, RESEND_DELAY_TIME);
                            } else {
                                skipToNext();
                            }
                            break;

                        default:
                            break;
                    }
                }
            };
        }

        /**
         * run is woken only when no task is in flight. While run waits for a reply, waking it
         * would take the currentTask branch and resend that task.
         */
        public void addLastData(TaskUnit taskUnit) {
            synchronized (LOCK) {
                taskQueue.addLast(taskUnit);
            }
            if (currentTask == null) {
                synchronized (LOCK) {
                    LOCK.notify();
                }
            }

        }

        public void addFirstData(TaskUnit taskUnit) {

            synchronized (LOCK) {
                taskQueue.addFirst(taskUnit);
            }

            if (currentTask == null) {
                synchronized (LOCK) {
                    LOCK.notify();
                }
            }

        }


        /**
         * skip current task, consider the current reach the resend limit
         */
        public void skipToNext() {
            Log.v(TAG, "skip to next task");
            // Clears the retry state so the next polled task starts from zero.
            currentResendCount = 0;
            currentTask = null;
            synchronized (LOCK) {
                LOCK.notify();
            }
        }


        /**
         * get the current data operating.
         *
         * @return the task currently being sent
         */
        public TaskUnit getCurrentTask() {
            return currentTask;
        }

        /**
         * Completes the in-flight task only when it needs a response and its command code matches.
         * It cancels the pending timer tick. Clearing currentTask under LOCK means run sees null
         * once it gets the lock back after the notify.
         */
        public void returnDataUpdate(int commandCode) {
            synchronized (LOCK) {
                if (currentTask != null && currentTask.isNeedRespond()) {
                    byte[] data = currentTask.getData();
                    if (data != null) {
                        int cmd = GlobalTools.bytesToInt(data[1], data[2]);
                        if (cmd == commandCode) {
                            currentResendCount = 0;
                            handler.removeMessages(MSG_RESEND_WHAT);
                            LOCK.notify();
                            currentTask = null;
                        }
                    }
                }
            }

        }

        /**
         * Handles three states: resending a task that awaits a reply, waiting for an empty queue,
         * and sending a newly polled task.
         */
        @Override
        public void run() {
            while (isRunning) {
                try {
                    // if in waiting for the data return
                    if (currentTask != null) {
                        // Reached after a timer wake-up while a reply is outstanding: resends the
                        // same packet and waits again.
                        synchronized (LOCK) {
                            sendData(currentTask.getData());
                            LOCK.wait();
                        }
                        continue;
                    }

                    // The queue is checked again under the lock before waiting, so an add that
                    // lands in between is not missed; a wake-up with nothing queued leaves
                    // pollFirst null, and the null check below covers that.
                    if (taskQueue.size() <= 0) {
                        synchronized (LOCK) {
                            if (taskQueue.size() <= 0) {
                                LOCK.wait();
                            }
                        }
                    }

                    synchronized (LOCK) {
                        currentTask = taskQueue.pollFirst();
                    }

                    if (currentTask == null) {
                        synchronized (LOCK) {
                            if (taskQueue.size() <= 0) {
                                LOCK.wait();
                            }
                        }
                        continue;
                    }

                    synchronized (LOCK) {
                        if (currentTask.isNeedRespond()) {
                            currentResendCount = 0;
                            // The timer starts before the first send, so the resend count runs
                            // from this send.
                            handler.sendEmptyMessageDelayed(MSG_RESEND_WHAT, RESEND_DELAY_TIME);
                        }
                        sendData(currentTask.getData());
                        if (currentTask.isNeedRespond()) {
                            LOCK.wait();
                        } else {
                            // Fire-and-forget tasks are cleared at once, so the loop goes straight
                            // on to poll the next one.
                            currentTask = null;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
