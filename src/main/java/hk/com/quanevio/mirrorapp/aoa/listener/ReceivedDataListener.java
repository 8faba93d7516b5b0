/*
 * Callback through which received data arrives as a byte array.
 */
package hk.com.quanevio.mirrorapp.aoa.listener;

public interface ReceivedDataListener {
    void onDataReceived(byte[] data);
}
