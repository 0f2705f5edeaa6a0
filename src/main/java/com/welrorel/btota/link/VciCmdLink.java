/*
 * Carries one request at a time over the UART service. sendRecv writes a frame in MTU-sized pieces
 * and then blocks on a one-slot queue. Notifications handed to onCharacteristicChanged are
 * gathered in the byte buffer, and the first whole frame fills that slot. Both callbacks return
 * true to mean "taken here", which holds only while a request waits. onServicesDiscovered must run
 * first, or sendRecv finds no TX characteristic and returns null.
 */
package com.welrorel.btota.link;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welrorel.btota.cmd.MBMgr;
import com.welrorel.btota.cmd.VciCmd;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A request-and-answer channel on the UART service. While a request waits for its answer, the
 * link's incoming bytes and its write reports belong to it.
 */
public class VciCmdLink {
    private final BluetoothGatt gatt;
    private final int mtuSize;
    private final MBMgr mbMgr = new MBMgr(2048);
    /**
     * Holds one answer: offer drops any further frame that comes before the waiter takes the
     * first.
     */
    private final BlockingQueue<VciCmd> answers = new ArrayBlockingQueue<>(1);
    private BluetoothGattCharacteristic txCharacteristic;
    /**
     * Set by sendRecv and read by the callback methods, which may run on other threads.
     */
    private volatile boolean waiting = false;

    public VciCmdLink(BluetoothGatt gatt, int mtuSize) {
        this.gatt = gatt;
        this.mtuSize = mtuSize;
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        txCharacteristic = BleOtaBleLink.findCharacteristic(gatt, BleOtaBleLink.UART_SERVICE, BleOtaBleLink.TX_CHARACTERISTIC);
    }

    /**
     * Writes cmd and waits for the answer frame.
     *
     * @return the answer, or null when none came within timeoutMs
     */
    @SuppressLint("MissingPermission")
    public synchronized VciCmd sendRecv(VciCmd cmd, int timeoutMs) {
        if (txCharacteristic == null) {
            return null;
        }
        // Drops leftover bytes and any stale answer before waiting, so that a frame from an
        // earlier exchange can't be taken as this request's answer.
        mbMgr.readData(mbMgr.getLength());
        answers.clear();
        waiting = true;
        try {
            byte[] data = cmd.getBytes();
            for (int sent = 0; sent < data.length; sent += mtuSize) {
                txCharacteristic.setValue(Arrays.copyOfRange(data, sent, Math.min(data.length, sent + mtuSize)));
                gatt.writeCharacteristic(txCharacteristic);
            }
            return answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        } finally {
            waiting = false;
        }
    }

    public boolean onCharacteristicChanged(byte[] data, BluetoothGattCharacteristic characteristic) {
        if (!waiting) {
            return false;
        }
        mbMgr.addData(data);
        VciCmd answer = VciCmd.input(mbMgr);
        if (answer != null) {
            answers.offer(answer);
        }
        return true;
    }

    public boolean onCharacteristicWrite(byte[] data, BluetoothGattCharacteristic characteristic, int status) {
        return waiting;
    }
}
