package hk.com.quanevio.mirrorapp.aoa.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GlobalTools {

    private static final String TAG = "GlobalTools";

    /**
     * byte array to int (big-endian)
     *
     * @param bytes
     * @return
     */
    public static int bytesToInt2(byte[] bytes) {
        // Reads the first four bytes big-endian; e.g. {0x00,0x00,0x01,0x02} gives 258. Shorter
        // arrays throw.
        int value = (bytes[0] & 0xFF) << 24;
        value |= ((bytes[1] & 0xFF) << 16);
        value |= ((bytes[2] & 0xFF) << 8);
        value |= (bytes[3] & 0xFF);
        return value;
    }

    /**
     * int to byte array
     *
     * @param i
     * @return
     */
    public static byte[] intToBytes(int i) {
        // Keeps only the low 16 bits, high byte first; e.g. 258 gives {0x01,0x02}.
        byte[] b = new byte[2];
        b[0] = (byte) (i >> 8);
        b[1] = (byte) (i >> 0);
        return b;
    }


    /**
     * int to byte array
     *
     * @param res
     * @return
     */
    public static byte[] intToBytes2(int res) {
        byte[] targets = new byte[4];
        // Big-endian four bytes; e.g. 258 gives {0,0,1,2}.
        targets[0] = (byte) (res >> 24);
        targets[1] = (byte) (res >> 16);
        targets[2] = (byte) (res >> 8);
        targets[3] = (byte) (res >> 0);
        return targets;
    }

    /**
     * read inputStream to byteArray
     *
     * @param inputStream
     * @return
     * @throws Exception
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Reads until end of stream, then closes the given stream as well.
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.close();
        inputStream.close();

        return bout.toByteArray();
    }

    /**
     * byte array to string
     *
     * @param b
     * @param dataNum
     * @return
     */
    public static String toHex(byte[] b, int dataNum) {
        String ret = "";
        for (int i = 0; i < dataNum; i++) {
            // No zero padding, so 0x0A prints as "a"; every byte, including the last, is followed
            // by a space.
            ret += byteToHex(b[i]);
            ret += " ";
        }
        return ret;
    }

    private static String byteToHex(byte b) {
        return Integer.toHexString(b & 0xFF);
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input gives null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            // Padded to two uppercase digits joined by colons; e.g. {0x0A,0xFF} gives "0A:FF".
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            if (i != src.length - 1) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * @param byteH
     * @param byteL
     * @return
     */
    public static int bytesToInt(byte byteH, byte byteL) {
        int value = byteL & 0xFF;
        // Big-endian 16 bits, result never negative; e.g. (0x01,0x02) gives 258.
        value |= ((byteH << 8) & 0xFFFF);
        return value;
    }

    /**
     * high bits use the first byte variable.
     *
     * @param byteHH
     * @param byteH
     * @param byteL
     * @param byteLL
     * @return
     */
    public static int bytesToInt2(byte byteHH, byte byteH, byte byteL, byte byteLL) {
        int value = byteLL & 0xFF;
        value |= ((byteL << 8) & 0xFFFF);
        value |= ((byteH << 16) & 0xFFFFFF);
        // Masking with 0xFFFFFFFF keeps all bits, so a high first byte makes the result negative.
        value |= ((byteHH << 24) & 0xFFFFFFFF);
        return value;
    }

    /**
     * @param byteL
     * @param byteH
     * @return
     */
    public static short bytesToShort(byte byteL, byte byteH) {
        // Low byte first; e.g. (0x02,0x01) gives 258.
        return (short) ((byteL & 0xFF) | ((byteH & 0xFF) << 8));
    }


}
