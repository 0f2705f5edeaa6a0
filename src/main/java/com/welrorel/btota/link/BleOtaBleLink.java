/*
 * Keeps one BLE GATT link to a device and carries byte frames and OTA and info-read jobs over it.
 * connect() opens GATT on the LE transport. A successful connection asks for a larger MTU, and the
 * setup finishes in bleConnectDone once the MTU step is done: it creates the VciCmdLink, discovers
 * services and marks the link connected. Service discovery then turns on RX notifications.
 * Incoming notifications go first to the VciCmdLink; bytes it does not claim are parsed into
 * VciCmd frames in a bounded queue that recvCmd and recvFrame read. Outgoing data is cut into
 * MTU-sized chunks and written to the TX characteristic. State changes and results are passed to
 * the inherited BleOtaStateMgr methods, and state fields are shared between GATT callbacks, the
 * reconnect thread and callers.
 */
package com.welrorel.btota.link;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.welrorel.btota.cmd.MBMgr;
import com.welrorel.btota.cmd.VciCmd;
import com.welrorel.btota.data.VciMcuInfo;
import com.welrorel.btota.info.InfoReadCallback;
import com.welrorel.btota.info.McuInfoReader;
import com.welrorel.btota.install.OtaInfo;
import com.welrorel.btota.install.OtaInstallCallback;
import com.welrorel.btota.install.VciOtaInstaller;
import com.welrorel.osal.process.CancelableThread;
import com.welrorel.vcilink.common.LinkCommon;
import com.welrorel.vcilink.common.SpTools;
import com.welrorel.vcilink.vcimanager.Hex;
import com.welrorel.vcilink.vcimanager.IVciLink;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleOtaBleLink extends BleOtaStateMgr implements IBleOtaLink, IVciLink, InfoReadCallback, OtaInstallCallback {
    private static final String TAG = "OtaBleLink";
    private static final String KEY_LAST_DEVICE = "last_ble_device";

    /**
     * Single instance, created by the first get() call.
     */
    private static BleOtaBleLink linkBle = null;

    /**
     * The UART service holds a TX characteristic for writes and an RX characteristic for
     * notifications; 0x2902 is the standard Client Characteristic Configuration descriptor.
     */
    static final String UART_SERVICE = "0000FF00-0000-1000-8000-00805F9B34FB";
    static final String TX_CHARACTERISTIC = "0000FF03-0000-1000-8000-00805F9B34FB";
    private static final String RX_CHARACTERISTIC = "0000FF04-0000-1000-8000-00805F9B34FB";
    private static final String RX_NOTIFY_DESCRIPTOR = "00002902-0000-1000-8000-00805F9B34FB";


    /**
     * Payload bytes per write when no MTU request could be started: the default ATT MTU of 23
     * minus the 3-byte ATT header.
     */
    private static final int DEFAULT_MTU_SIZE = 20;
    /**
     * Payload size asked for; requestMtu is called with this plus 3, that is 517.
     */
    private static final int WANNA_MTU_SIZE = 514;
    /**
     * Milliseconds to wait between chunk writes, used unless mtuSendWait is above zero.
     */
    private static final int MTU_SEND_WAIT = 10;
    /**
     * Logs show at most the first 100 bytes of each send or receive.
     */
    private static final int MAX_PRINT_LEN = 100;

    /**
     * Only the context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static BleOtaBleLink get(Context context) {
        if (linkBle == null) {
            synchronized (BleOtaBleLink.class) {
                if (linkBle == null) {
                    linkBle = new BleOtaBleLink(context);
                }
            }
        }
        return linkBle;
    }

    //-----------------------------variable----------------------------------
    private final Context context;

    /**
     * preConnected holds the value isConnected had before the last setConnected(boolean) call, so
     * listeners get both the old and the new state.
     */
    private boolean isConnected;
    private boolean preConnected;
    private BluetoothDevice connectedDevice;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;


    /**
     * Any value of zero or below, including this -1, means MTU_SEND_WAIT is used.
     */
    private int mtuSendWait = -1;

    public void setMtuSendWait(int mtuWaitMS) {
        this.mtuSendWait = mtuWaitMS;
    }

    /**
     * Raw notification bytes collect in cmdMbMgr until they form complete frames, which go to
     * cmdBuffer; at 200 queued frames the oldest is dropped.
     */
    private static final int MAX_FRAME_BUF_COUNT = 200;
    private final MBMgr cmdMbMgr = new MBMgr(2048);
    private final BlockingQueue<VciCmd> cmdBuffer = new ArrayBlockingQueue<>(MAX_FRAME_BUF_COUNT);
    /**
     * Payload bytes per write: 20 at first, then the negotiated MTU minus 3.
     */
    private int currentMtuSize;
    private VciMcuInfo vciMcuInfo;

    /**
     * Set by connect() so that the next connected or disconnected result is reported even if
     * isConnected does not change.
     */
    private boolean newConnect = false;
    private boolean isConnecting = false;

    /**
     * Created in bleConnectDone and cleared by setDisConnected; the GATT callbacks below call into
     * it.
     */
    private VciCmdLink vciCmdLink = null;

    //----------------------------initialize--------------------------------
    private BleOtaBleLink(Context context) {
        // The application context is kept so that the long-lived singleton does not hold an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Reconnects to the address saved by the last successful connection, if there is one.
     */
    public void init() {
        String deviceInfo = getDeviceInfoFromSp();
        if ((deviceInfo == null) || deviceInfo.isEmpty()) {
            //没有默认地址,不连接
        } else {
            //如果有默认地址,则直接连接
            connect(deviceInfo);
        }
    }


    @Override
    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        preConnected = this.isConnected;
        this.isConnected = connected;
    }

    public boolean preConnected() {
        return preConnected;
    }

    //--------------------------------save/get default--------------------------
    private String getDeviceInfoFromSp() {
        return SpTools.getStringFromSp(context, KEY_LAST_DEVICE, null);
    }

    private void saveDefaultDevice(BluetoothDevice device) {
        SpTools.putStringToSp(context, KEY_LAST_DEVICE, device.getAddress());
    }

    //--------------------------------connect/disconnect------------------------
    private void setConnected(BluetoothDevice device) {
        isConnecting = false;
        if (!isConnected() || newConnect) {
            newConnect = false;
            setConnected(true);
            saveDefaultDevice(device);
            onBleConnectStateChange(device.getAddress(), preConnected(), isConnected());
        }
    }

    /**
     * Counterpart of setConnected(device); it also drops the VciCmdLink, so that callbacks until
     * the next setup find none.
     */
    private void setDisConnected(String address) {
        isConnecting = false;
        vciCmdLink = null;
        if (isConnected() || newConnect) {
            newConnect = false;
            setConnected(false);
            onBleConnectStateChange(address, preConnected(), isConnected());
        }
    }

    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        if (device == null)
            return;

        newConnect = true;
        if (isConnected() && device.equals(connectedDevice)) {
            setConnected(connectedDevice);
            return;
        }

        // disconnect() also resets reConnectCnt to 0 and clears connectedDevice. A first
        // connection that fails therefore closes GATT instead of retrying.
        disconnect();

        isConnecting = true;
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
     */
    public void connect(String address) {
        if (address == null)
            return;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        connect(device);
    }

    private BluetoothGatt mBluetoothGatt;

    @SuppressLint("MissingPermission")
    public void closeGatt() {
        if (mBluetoothGatt != null) {
            refreshGattCache(mBluetoothGatt);
            mBluetoothGatt.disconnect();

            mBluetoothGatt.close();
            mBluetoothGatt = null;
            connectedDevice = null;
        }
    }

    //通过隐藏的refresh()方法清除GATT服务缓存
    @SuppressLint("MissingPermission")
    private boolean refreshGattCache(BluetoothGatt gatt) {
        // Any reflection failure is logged, and the method returns false.
        boolean bRet = false;
        try {
            if (gatt != null) {
                Method refresh = BluetoothGatt.class.getMethod("refresh");
                if (refresh != null) {
                    refresh.setAccessible(true);
                    bRet = (Boolean) refresh.invoke(gatt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        String address = null;
        if (connectedDevice != null) {
            address = connectedDevice.getAddress();
        }
        closeGatt();
        setConnected(false);
        onBleConnectStateChange(address, preConnected(), false);
        reConnectCnt = 0;
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "SLog onConnectionStateChange: " + status + ", newState=" + newState);
            // On success the retry budget is reset to 3. If the MTU request cannot be started,
            // setup finishes at once; otherwise onMtuChanged finishes it.
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED)) {
                connectedDevice = gatt.getDevice();
                reConnectCnt = 3;
                boolean isUpdateMtu = updateCurrentMtuSize(gatt);
                if (!isUpdateMtu) {
                    bleConnectDone();
                }
            } else {
                // Any other status or state counts as a drop. While retries remain, reConnect
                // tries again; for example, after a drop from an established link there are up to
                // 3 attempts, each 2 s apart, before GATT is closed.
                setDisConnected(gatt.getDevice().getAddress());

                //断开后 重连
                if (reConnectCnt > 0) {
                    reConnect();
                } else {
                    connectedDevice = null;
                    closeGatt();
                }
            }
        }

        // The VciCmdLink must exist before discoverServices, because onServicesDiscovered passes
        // the result to it. It is built with the payload size in effect at that moment.
        private void bleConnectDone(){
            vciCmdLink = new VciCmdLink(mBluetoothGatt, currentMtuSize);
            mBluetoothGatt.discoverServices();
            setConnected(connectedDevice);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "SLog onServicesDiscovered: " + status);
            super.onServicesDiscovered(gatt, status);

            // The VciCmdLink sees the discovery first; RX notifications for this class are turned
            // on afterwards.
            vciCmdLink.onServicesDiscovered(gatt, status);
            rxCharacteristic = enableRxNotify(mBluetoothGatt, UART_SERVICE, RX_CHARACTERISTIC, RX_NOTIFY_DESCRIPTOR);

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // The 3-byte ATT header is subtracted; for example, 517 becomes 514, and a peer that
            // only allows 247 gives 244.
            currentMtuSize = mtu - 3;

            // Listeners receive the raw ATT MTU, not the payload size.
            onBleMtuUpdate(mtu);
            bleConnectDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] received = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged characteristic = " + characteristic.getUuid());
            if ((received != null) && (received.length > 0)) {
                // The VciCmdLink gets the first chance at each notification. Only bytes it does
                // not claim are framed into cmdBuffer and reported to listeners.
                boolean isClaimed = vciCmdLink.onCharacteristicChanged(received, characteristic);
                if (!isClaimed) {
                    pushData(received);
                    onBleReceive(received);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite = " + characteristic.getUuid());
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] data = characteristic.getValue();

            // Write results the VciCmdLink claims are not reported as onBleSend.
            boolean isClaimed = vciCmdLink.onCharacteristicWrite(data, characteristic, status);
            if (!isClaimed) {
                onBleSend(status == BluetoothGatt.GATT_SUCCESS, data);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    //--------------------------------------reconnect---------------------------------------
    private int reConnectCnt = 3;

    /**
     * Each attempt runs on a new thread: it waits 2 s, spends one retry and reconnects to the last
     * device. With 3 retries, attempts leave 2, 1 and 0. A failure with 0 left closes GATT.
     */
    private void reConnect() {
        if (reConnectCnt > 0) {
            new Thread(() -> {
                sleep(2000L);
                reConnectCnt--;
                BluetoothDevice device = connectedDevice;
                if (device != null) {
                    // connect() closes the old link, which zeroes the count and clears the
                    // device. Both are put back, so that a failed attempt leads to the next one.
                    int left = reConnectCnt;
                    connect(device);
                    reConnectCnt = left;
                    connectedDevice = device;
                }
            }).start();
        }
    }

    @SuppressLint("MissingPermission")
    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    //----------------------------------data process-----------------------------------------
    @SuppressLint("MissingPermission")
    @Override
    public boolean internalWriteDescriptorWorkaround(BluetoothGatt pBluetoothGatt, BluetoothGattDescriptor pDescriptor) {
        if (pBluetoothGatt != null) {
            if (pDescriptor != null) {
                //写描述符时临时切换为默认写类型
                final BluetoothGattCharacteristic vCharacteristic = pDescriptor.getCharacteristic();
                final int writeType = vCharacteristic.getWriteType();
                vCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                final boolean result = pBluetoothGatt.writeDescriptor(pDescriptor);
                // The characteristic's own write type is restored right after the descriptor write
                // has been issued.
                vCharacteristic.setWriteType(writeType);
                return result;
            }
        }
        return false;
    }

    //开通知
    @SuppressLint("MissingPermission")
    public boolean enableNotification(BluetoothGatt gatt, final UUID serviceUUID, final UUID characterUUID) {

        // The return value reflects only setCharacteristicNotification. Descriptor writes are
        // issued for every descriptor, but their results are ignored.
        final BluetoothGattService service = gatt.getService(serviceUUID);
        if (service != null) {
            final BluetoothGattCharacteristic characteristic = findNotifyCharacteristic(service, characterUUID);
            if (characteristic != null) {
                final boolean isEnableNotification = gatt.setCharacteristicNotification(characteristic, true);
                if (isEnableNotification) {
                    final List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (descriptor != null) {
                            // When a characteristic supports both, notification is chosen over
                            // indication.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
                return isEnableNotification;
            }
        }
        return false;
    }

    /**
     * 查找可用作通知发送特征值
     *
     * @param service BluetoothGattService
     * @param uuid    读写特征值UUID
     * @return 优先返回能主动通知并给定UUID的特征值；如果找不到主动通知特征，则返回indicate属性的UUID特征；都没有则返回null
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service, UUID uuid) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

        // Two passes, so a notify-capable match wins even if an indicate-only match with the same
        // UUID comes earlier in the list.
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && uuid.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 && uuid.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * @return the characteristic, or null when the service or the characteristic is missing
     */
    static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Turns notification on for the RX characteristic and writes ENABLE_NOTIFICATION_VALUE to its
     * descriptor.
     *
     * @return the RX characteristic, or null when it is missing
     */
    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic enableRxNotify(BluetoothGatt gatt, String serviceUuid, String rxUuid, String descriptorUuid) {
        // The RX characteristic is returned even when its 0x2902 descriptor is missing; in that
        // case no enable value is written to the peripheral.
        BluetoothGattCharacteristic rx = findCharacteristic(gatt, serviceUuid, rxUuid);
        if (rx == null) {
            return null;
        }
        gatt.setCharacteristicNotification(rx, true);
        BluetoothGattDescriptor descriptor = rx.getDescriptor(UUID.fromString(descriptorUuid));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            internalWriteDescriptorWorkaround(gatt, descriptor);
        }
        return rx;
    }

    //------------------------------receive process----------------------------

    private void pushData(byte[] data) {
        Log.d(TAG, "recv data : " + Hex.toString(data, 0, Math.min(data.length, MAX_PRINT_LEN)));
        // Bytes are appended first, so a frame split across several notifications can be completed
        // by a later one.
        cmdMbMgr.addData(data);

        // 解析命令
        parseCmd();
    }

    /**
     * Repeats as long as VciCmd.input returns a command, so one notification can add several
     * frames. Commands whose getValid() is false are dropped.
     */
    private void parseCmd() {
        do {
            VciCmd cmd = VciCmd.input(cmdMbMgr);
            if (cmd == null)
                break;
            if (cmd.getValid()) {
                addCmd2Queue(cmd);
                Log.d(TAG, "recv cmd  : " + cmd);
            }
        } while (true);
    }

    //---------------------------------cmd buffer operation---------------------------

    @Override
    public final VciCmd recvCmd(int ms) {
        // Returns null on timeout and on interruption; the InterruptedException clears the
        // thread's interrupt flag.
        try {
            return cmdBuffer.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean addCmd2Queue(VciCmd cmd) {
        try {
            // Dropping the oldest frame keeps the newest 200 when no one is reading. If the queue
            // still fills before add, add throws IllegalStateException, which is caught and gives
            // false.
            if(cmdBuffer.size() >= MAX_FRAME_BUF_COUNT){
                cmdBuffer.poll();
            }
            cmdBuffer.add(cmd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void cleanInput() {
        // Discards all unparsed bytes and all queued frames, so the next recvCmd waits only for
        // new data.
        cmdMbMgr.readData(cmdMbMgr.getLength());
        cmdBuffer.clear();
    }

    @Override
    public int recvFrame(byte[] buf, int maxLen, int timeoutMs) {
        VciCmd cmd = recvCmd(timeoutMs);
        if (cmd == null) {
            return 0;
        }
        int len = Math.min(maxLen, cmd.getBytes().length);
        System.arraycopy(cmd.getBytes(), 0, buf, 0, len);
        return len;
    }

    //------------------------------send data--------------------------------

    @Override
    public void send(byte[] data) {
        sendData(data);
    }

    @Override
    public void cleanOutput() {
        // Nothing waits to be sent: every write leaves at once.
    }

    @SuppressLint("MissingPermission")
    @Override
    public void sendData(byte[] data) {
        // Data is dropped without notice while the link is not connected.
        if (!isConnected)
            return;

        Log.e(TAG, "send data : " + Hex.toString(data, 0, Math.min(data.length, MAX_PRINT_LEN)));
        // Cuts data into payload-sized chunks; for example, 1200 bytes with a 514-byte payload go
        // as 514, 514 and 172, and with the default 20 they take 60 writes.
        for (int sent = 0; sent < data.length; ) {
            int len = Math.min(currentMtuSize, data.length - sent);
            byte[] mtuSend = new byte[len];
            System.arraycopy(data, sent, mtuSend, 0, len);
            sendMtuByte(mtuSend);
            sent += len;
            // Thread.interrupted() clears the flag and stops the chunks that follow; chunks
            // already written stay sent.
            if (Thread.interrupted()) {
                break;
            }
        }
    }


    @SuppressLint("MissingPermission")
    private void sendMtuByte(byte[] mtuSend) {
        // A local copy is used so that a closeGatt running meanwhile does not swap the GATT in the
        // middle of the write.
        BluetoothGatt gatt = mBluetoothGatt;
        // The TX characteristic is looked up for each chunk; if it is missing, that chunk is
        // skipped.
        BluetoothGattCharacteristic cr = findCharacteristic(gatt, UART_SERVICE, TX_CHARACTERISTIC);
        if (cr == null) {
            return;
        }
        txCharacteristic = cr;
        cr.setValue(mtuSend);

        //每包之间等待
        int waitMS = mtuSendWait > 0 ? mtuSendWait : MTU_SEND_WAIT;
        // A write is refused while the previous one is pending: it is tried again after each
        // wait, until it is taken, the link drops or the send is interrupted.
        while (!gatt.writeCharacteristic(cr) && isConnected && !Thread.currentThread().isInterrupted()) {
            sleep(waitMS);
        }
        // After the write is accepted there is one more wait, which paces the next chunk.
        sleep(waitMS);
    }

    /**
     * Keeps an interrupt pending, so that sendData's Thread.interrupted() check still sees it.
     */
    private static void sleep(long ms) {
        LinkCommon.threadSleep(ms);
    }

    @SuppressLint("MissingPermission")
    private boolean updateCurrentMtuSize(BluetoothGatt gatt) {
        currentMtuSize = DEFAULT_MTU_SIZE;

        boolean isTrigger = gatt.requestMtu(WANNA_MTU_SIZE + 3);
        if (isTrigger) {
            currentMtuSize = WANNA_MTU_SIZE;
        }
        return isTrigger;
    }

    @Override
    protected void startOta(OtaInfo otaInfo) {
        if (mVciOtaInstaller == null) {
            if(mVciInfoReader == null){
                // Set before the thread starts, so that an end that comes at once clears it.
                mVciOtaInstaller = new VciOtaInstaller(this, otaInfo.getFilePath(), otaInfo.getTargetVer(), this);
                mVciOtaInstaller.taskStart();
            }
        }
    }

    private CancelableThread mVciInfoReader = null;

    @Override
    protected boolean readInfoAccept() {
        // An info read is allowed when no install is running, or when the install thread itself
        // asks.
        return Thread.currentThread() == mVciOtaInstaller || mVciOtaInstaller == null;
    }

    @Override
    protected void readInfo() {
        // Only one reader runs at a time; further requests made while it runs are ignored. It
        // takes the VciCmdLink present at that moment.
        if (mVciInfoReader != null)
            return;
        mVciInfoReader = new McuInfoReader(this, getVciCmdLink(), this);
        mVciInfoReader.taskStart();
    }

    @SuppressLint("MissingPermission")
    public boolean isDeviceConnected(BluetoothDevice device) {
        // Devices are compared by address, not by object identity.
        if (isConnected() && device != null) {
            if (connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onOtaInstallProgress(long progress, long total) {
        onOtaProgress(progress, total);
    }

    @Override
    public void onOtaInstallEnd(int ret, String msg) {
        // Cleared before the end is reported, so that a new OTA request is accepted again.
        mVciOtaInstaller = null;
        onOtaEnd(ret, msg);
    }

    @Override
    public void readInfoEnd(VciMcuInfo info) {
        // Cleared before the result is reported, so that the next readInfo starts a new reader.
        mVciInfoReader = null;
        onMcuInfo(info);
    }

    /**
     * Non-null while an install thread runs; it blocks new installs and info reads from other
     * threads.
     */
    private CancelableThread mVciOtaInstaller = null;

    /**
     * Null before the first setup completes and after any disconnect.
     */
    public VciCmdLink getVciCmdLink(){
        return vciCmdLink;
    }
}
