package com.welrorel.btota.link;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.welrorel.btota.cmd.VciCmd;

/**
 * The BLE link as the info reader and the OTA installer use it.
 */
public interface IBleOtaLink {
    boolean isConnected();

    boolean internalWriteDescriptorWorkaround(BluetoothGatt gatt, BluetoothGattDescriptor descriptor);

    /**
     * @return the next valid frame received, or null when none came within ms
     */
    VciCmd recvCmd(int ms);

    void cleanInput();

    void sendData(byte[] data);
}
