package com.welrorel.btota.cmd;

import java.util.Arrays;

/**
 * A byte buffer: data is appended at the end and taken out from the front. It grows beyond the
 * given capacity when needed.
 */
public class MBMgr {
    private byte[] buffer;
    private int length;

    public MBMgr(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void addData(byte[] data) {
        if (length + data.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + data.length));
        }
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
    }

    /**
     * Takes out and returns the first n bytes (fewer when fewer are held).
     */
    public synchronized byte[] readData(int n) {
        n = Math.min(n, length);
        byte[] data = Arrays.copyOf(buffer, n);
        System.arraycopy(buffer, n, buffer, 0, length - n);
        length -= n;
        return data;
    }

    /**
     * Looks at the byte at index without taking it out.
     */
    public synchronized byte peek(int index) {
        return buffer[index];
    }

    public synchronized int getLength() {
        return length;
    }
}
