package hk.com.quanevio.mirrorapp.aoa.communication;

/**
 * One queued packet: its bytes (flag, two-byte command code, payload) and whether the sender waits
 * for a reply to it.
 */
public class TaskUnit {

    private byte[] data;

    private boolean needRespond;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isNeedRespond() {
        return needRespond;
    }

    public void setNeedRespond(boolean needRespond) {
        this.needRespond = needRespond;
    }
}
