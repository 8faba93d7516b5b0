/*
 * Callbacks for USB accessory events (found, opened, detached), plus logOut, which receives text
 * log messages.
 */
package hk.com.quanevio.mirrorapp.aoa.listener;

import android.hardware.usb.UsbAccessory;

public interface AOAConnectionListener {
    void logOut(String log);
    /** found accessory */
    void onFoundAccessory(UsbAccessory accessory);
    /** open accessory */
    void onAccessoryOpened(UsbAccessory accessory);
    /** detached accessory */
    void onAccessoryDetached(UsbAccessory accessory);
}
