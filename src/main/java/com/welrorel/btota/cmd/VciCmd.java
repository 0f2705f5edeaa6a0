package com.welrorel.btota.cmd;

import com.welrorel.vcilink.vcimanager.Hex;

import java.util.Arrays;

/**
 * One VCI frame: A5 A5 | length (2 bytes, big-endian) = 1 + data length | command | data | checksum,
 * the checksum being ~(sum of the bytes from index 2 up to it).
 */
public class VciCmd {
    private static final byte HEAD = (byte) 0xA5;
    private final byte[] bytes;

    private VciCmd(byte[] bytes) {
        this.bytes = bytes;
    }

    public VciCmd(byte cmd, byte[] data) {
        bytes = new byte[data.length + 6];
        bytes[0] = HEAD;
        bytes[1] = HEAD;
        bytes[2] = (byte) ((data.length + 1) >> 8);
        bytes[3] = (byte) (data.length + 1);
        bytes[4] = cmd;
        System.arraycopy(data, 0, bytes, 5, data.length);
        Hex.GenCRC(bytes, bytes.length);
    }

    /**
     * Drops the bytes before an A5 A5 header, then takes one whole frame out of the buffer.
     *
     * @return the frame, or null while it is still incomplete
     */
    public static VciCmd input(MBMgr mbMgr) {
        synchronized (mbMgr) {
            int start = 0;
            while (start + 1 < mbMgr.getLength() && (mbMgr.peek(start) != HEAD || mbMgr.peek(start + 1) != HEAD)) {
                start++;
            }
            mbMgr.readData(start);
            if (mbMgr.getLength() < 4) {
                return null;
            }
            int frameLen = ((mbMgr.peek(2) & 0xff) << 8 | (mbMgr.peek(3) & 0xff)) + 5;
            if (mbMgr.getLength() < frameLen) {
                return null;
            }
            return new VciCmd(mbMgr.readData(frameLen));
        }
    }

    public boolean getValid() {
        byte[] check = bytes.clone();
        Hex.GenCRC(check, check.length);
        return bytes.length > 5 && check[bytes.length - 1] == bytes[bytes.length - 1];
    }

    public byte getCmd() {
        return bytes[4];
    }

    public byte[] getData() {
        return Arrays.copyOfRange(bytes, 5, bytes.length - 1);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return Hex.toString(bytes);
    }
}
