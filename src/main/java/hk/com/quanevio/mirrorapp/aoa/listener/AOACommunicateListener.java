/*
 * Process-wide holder for three callback slots (service, connection and received data) that other
 * code sets and reads. Access goes through the lazily built singleton. Each setter replaces the
 * stored listener, and each getter returns null until its setter has run.
 */
package hk.com.quanevio.mirrorapp.aoa.listener;

public class AOACommunicateListener {

    private static AOACommunicateListener mCommunicateListener;

    private AOAServiceListener mAOAServiceListener;

    private AOAConnectionListener mAOAConnectionListener;

    private ReceivedDataListener mReceivedDataListener;

    private AOACommunicateListener(){}

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AOACommunicateListener getCommunicateListener() {
        if(mCommunicateListener == null) {
            mCommunicateListener = new AOACommunicateListener();
        }
        return mCommunicateListener;
    }

    public AOAServiceListener getAOAServiceListener() {
        return mAOAServiceListener;
    }

    public void setAOAServiceListener(AOAServiceListener mAOAServiceListener) {
        this.mAOAServiceListener = mAOAServiceListener;
    }

    public AOAConnectionListener getAOAConnectionListener() {
        return mAOAConnectionListener;
    }

    public void setAOAConnectionListener(AOAConnectionListener mAOAConnectionListener) {
        this.mAOAConnectionListener = mAOAConnectionListener;
    }

    public ReceivedDataListener getReceivedDataListener() {
        return mReceivedDataListener;
    }

    public void setReceivedDataListener(ReceivedDataListener mReceivedDataListener) {
        this.mReceivedDataListener = mReceivedDataListener;
    }
}
