package hk.com.quanevio.mirrorapp.aoa.listener;

/**
 * callback listener for AOAService,
 * awake AOAService
 */
public interface AOAServiceListener {
    /**
     * Asks the service to look for an attached device.
     */
    void detectDevice();

    void sendCommunicationData(byte[] data);
}
