/*
 * Turns link, info and OTA events into messages through MainHandler, so work on GATT or worker
 * threads only posts a message. Requests for an info read or an OTA also travel as messages.
 * onMessageOnMainThread then either notifies each listener from copyListenerList or calls the
 * subclass hooks readInfoAccept, readInfo and startOta. Listener calls and request handling
 * therefore happen in the order onMessageOnMainThread handles the messages. IMultiCaller provides
 * the listener registration, keyed by getListenerType.
 */
package com.welrorel.btota.link;

import android.os.Message;

import com.welrorel.btota.data.VciMcuInfo;
import com.welrorel.btota.install.OtaInfo;
import com.welrorel.btota.install.ProgressInfo;
import com.welrorel.osal.process.IMultiCaller;
import com.welrorel.osal.process.MainHandler;

import java.util.Collection;

public abstract class BleOtaStateMgr extends MainHandler implements IMultiCaller<BleOtaStateListener>, BleOtaStateListener {
    /**
     * Each code selects one branch in onMessageOnMainThread, so codes must stay distinct.
     */
    private static final int MSG_BLE_CONNECT_STATE      = 1001;
    private static final int MSG_BLE_MTU_UPDATE         = 1002;
    private static final int MSG_BLE_SENT               = 1003;
    private static final int MSG_BLE_RECEIVE            = 1004;

    private static final int MSG_REQUEST_READ_INFO      = 1005;
    private static final int MSG_MCU_INFO               = 1006;


    private static final int MSG_REQUEST_OTA            = 1007;
    private static final int MSG_OTA_PROGRESS           = 1008;
    private static final int MSG_OTA_END                = 1009;


    /**
     * The subclass hooks, called only from onMessageOnMainThread.
     */
    protected abstract boolean readInfoAccept();
    protected abstract void readInfo();
    protected abstract void startOta(OtaInfo otaInfo);

    @Override
    public Class<BleOtaStateListener> getListenerType() {
        return BleOtaStateListener.class;
    }

    @Override
    public void onBleConnectStateChange(String address, boolean preConnect, boolean isConnect) {
        // The flags are packed as 1 or 0 into arg1 and arg2, with the address in obj, and are
        // unpacked with a test for above zero.
        handleMainMsg(MSG_BLE_CONNECT_STATE, preConnect?1:0, isConnect?1:0, address);
    }

    @Override
    public void onBleSend(boolean isSuccess, byte[] data) {
        handleMainMsg(MSG_BLE_SENT, isSuccess?1:0,  data);
    }

    @Override
    public void onBleReceive(byte[] data) {
        handleMainMsg(MSG_BLE_RECEIVE, data);
    }

    @Override
    public void onBleMtuUpdate(int mtu) {
        // The handler reads the MTU back from arg1.
        handleMainMsg(MSG_BLE_MTU_UPDATE, mtu);
    }

    @Override
    public void onMcuInfo(VciMcuInfo vciMcuInfo) {
        handleMainMsg(MSG_MCU_INFO, vciMcuInfo);
    }

    @Override
    public void onOtaProgress(long progress, long total) {
        // The two longs are wrapped in a ProgressInfo, because message int arguments cannot hold
        // them.
        handleMainMsg(MSG_OTA_PROGRESS, new ProgressInfo(progress, total));
    }

    @Override
    public void onOtaEnd(int ret, String msg) {
        // The result code goes in arg1, with the message text in obj.
        handleMainMsg(MSG_OTA_END, ret, msg);
    }


    @Override
    protected void onMessageOnMainThread(Message msg) {
        // Unknown codes are ignored.
        switch (msg.what){
            case MSG_BLE_CONNECT_STATE:
                notifyBleConnectState((String) msg.obj, msg.arg1>0, msg.arg2>0);
                break;
            case MSG_BLE_SENT:
                notifyBleSend(msg.arg1>0, (byte[]) msg.obj);
                break;
            case MSG_BLE_RECEIVE:
                notifyBleReceive((byte[]) msg.obj);
                break;
            case MSG_BLE_MTU_UPDATE:
                notifyBleMtuUpdate(msg.arg1);
                break;
            case MSG_REQUEST_READ_INFO:
                // A refused read still gets an answer: listeners receive onMcuInfo(null).
                if(readInfoAccept()) {
                    readInfo();
                }else {
                    notifyMcuInfo(null);
                }
                break;
            case MSG_MCU_INFO:
                notifyMcuInfo((VciMcuInfo)msg.obj);
                break;
            case MSG_REQUEST_OTA:
                startOta((OtaInfo)msg.obj);
                break;
            case MSG_OTA_PROGRESS:
                notifyOtaProgress((ProgressInfo)msg.obj);
                break;
            case MSG_OTA_END:
                notifyOtaEnd(msg.arg1, (String)msg.obj);
                break;
        }
    }


    /**
     * The OTA is requested with the file path and an empty target version.
     */
    public void requestOta(String filePath){
        handleMainMsg(MSG_REQUEST_OTA, new OtaInfo(filePath, ""));
    }

    /**
     * The read is started only if readInfoAccept allows it when the message is handled.
     */
    public void requestRadInfo(){
        handleMainMsg(MSG_REQUEST_READ_INFO);
    }



    //----------------------------------------------------------------------
    private void notifyBleConnectState(String address, boolean preConnect, boolean isConnect){
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onBleConnectStateChange(address, preConnect, isConnect);
        }
    }

    private void notifyBleSend(boolean isSuccess, byte[] data){
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onBleSend(isSuccess, data);
        }
    }

    private void notifyBleReceive(byte[] data){
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onBleReceive(data);
        }
    }

    private void notifyBleMtuUpdate(int mtuSize){
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onBleMtuUpdate(mtuSize);
        }
    }

    private void notifyMcuInfo(VciMcuInfo vciMcuInfo){
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onMcuInfo(vciMcuInfo);
        }
    }


    private void notifyOtaProgress(ProgressInfo progressInfo){
        // A missing ProgressInfo is reported as 0 of 1 rather than 0 of 0.
        long progress = progressInfo==null ?  0 :  progressInfo.getCurrent();
        long total = progressInfo==null ?  1 :  progressInfo.getTotal();
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onOtaProgress(progress, total);
        }
    }
    private void notifyOtaEnd(int ret, String msg){
        Collection<BleOtaStateListener> copyListeners = copyListenerList();
        for(BleOtaStateListener listener : copyListeners){
            listener.onOtaEnd(ret, msg);
        }
    }
}
