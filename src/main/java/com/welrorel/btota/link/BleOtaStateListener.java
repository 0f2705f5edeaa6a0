/*
 * Callbacks for link, data, MCU info and OTA events, each with an empty default, so a listener
 * overrides only the events it needs.
 */
package com.welrorel.btota.link;

import com.welrorel.btota.data.VciMcuInfo;

public interface BleOtaStateListener{
    default void onBleConnectStateChange(String address, boolean preConnected, boolean isConnected){}
    default void onBleSend(boolean success, byte[] data){}
    default void onBleReceive(byte[] data){}
    default void onBleMtuUpdate(int mtu){}
    default void onMcuInfo(VciMcuInfo vciMcuInfo){}
    default void onOtaProgress(long progress, long total){}
    default void onOtaEnd(int retCode, String msg){}
}
