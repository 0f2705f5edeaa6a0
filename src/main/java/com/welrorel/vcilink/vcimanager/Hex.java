package com.welrorel.vcilink.vcimanager;

public class Hex {
    public static String toString(byte[] data) {
        return data == null ? "" : toString(data, 0, data.length);
    }

    /**
     * @return the bytes in hex, parted by spaces; "" for nothing or a length of 0 or less
     */
    public static String toString(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; data != null && i < offset + len; i++) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * @param hex hex text, spaces allowed
     */
    public static byte[] parse(String hex) {
        String digits = hex.replace(" ", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Writes the frame checksum into byte len-1: ~(sum of the bytes from index 2 up to it).
     */
    public static void GenCRC(byte[] data, int len) {
        if (len <= 0) {
            return;
        }
        int checkSum = 0;
        for (int i = 2; i < len - 1; i++) {
            checkSum += data[i];
        }
        data[len - 1] = (byte) ~checkSum;
    }

    /**
     * @return true when both hold at least len bytes and the first len are equal
     */
    public static boolean compare(byte[] a, byte[] b, int len) {
        if (a == null || b == null || a.length < len || b.length < len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
