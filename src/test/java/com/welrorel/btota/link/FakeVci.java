package com.welrorel.btota.link;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.welrorel.btota.cmd.MBMgr;
import com.welrorel.btota.cmd.VciCmd;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Plays the VCI on Robolectric's Bluetooth: offers the UART service (FF03 to write, FF04 to
 * notify), records what the link writes, answers each frame written and sends frames of its own.
 * It also records, as text, what the link's listeners hear.
 */
public class FakeVci implements BleOtaStateListener {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final BleOtaBleLink link = BleOtaBleLink.get(RuntimeEnvironment.getApplication());
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    public final List<String> heard = new CopyOnWriteArrayList<>();
    /** The answer to each frame written; null answers nothing. */
    public volatile Function<VciCmd, VciCmd> answer = cmd -> null;
    public BluetoothGatt gatt;
    public BluetoothGattCallback linkCallback;
    public BluetoothGattCharacteristic rx;
    private final MBMgr written = new MBMgr(1024);

    public static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** A VCI to which the link has just connected, from a link that was down. */
    public static FakeVci connected() {
        FakeVci vci = new FakeVci();
        vci.link.disconnect();
        vci.link.addListener(vci);
        vci.link.connect(ADDRESS);
        return vci.accept();
    }

    /** Lets the link's newest connection come up, with the UART service to discover. */
    public FakeVci accept() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService uart = new BluetoothGattService(uuid("FF00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid("FF03"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(uuid("FF04"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        shadowOf(gatt).notifyConnection(ADDRESS);
        linkCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                byte[] data = ch.getValue();
                writes.add(data);
                linkCallback.onCharacteristicWrite(g, ch, status);
                written.addData(data);
                for (VciCmd cmd = VciCmd.input(written); cmd != null; cmd = VciCmd.input(written)) {
                    VciCmd reply = answer.apply(cmd);
                    if (reply != null) {
                        send(reply.getBytes());
                    }
                }
            }
        });
        return this;
    }

    /** A frame with command cmd and data, each byte given as an int. */
    public static VciCmd frame(int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return new VciCmd((byte) cmd, bytes);
    }

    /** Sends bytes to the link as an RX notification. */
    public synchronized void send(byte[] bytes) {
        rx.setValue(bytes);
        linkCallback.onCharacteristicChanged(gatt, rx);
    }

    public void close() {
        link.removeListener(this);
        link.disconnect();
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }

    /** Runs the main looper, where listeners hear, until done holds; fails after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void onBleConnectStateChange(String address, boolean preConnected, boolean isConnected) {
        heard.add("state " + address + " " + preConnected + ">" + isConnected);
    }

    @Override
    public void onBleSend(boolean success, byte[] data) {
        heard.add("send " + data.length);
    }

    @Override
    public void onBleReceive(byte[] data) {
        heard.add("receive " + data.length);
    }

    @Override
    public void onBleMtuUpdate(int mtu) {
        heard.add("mtu " + mtu);
    }

    @Override
    public void onMcuInfo(com.welrorel.btota.data.VciMcuInfo info) {
        heard.add("info " + (info == null ? null : info.getVersion()));
    }

    @Override
    public void onOtaProgress(long progress, long total) {
        heard.add("progress " + progress + "/" + total);
    }

    @Override
    public void onOtaEnd(int retCode, String msg) {
        heard.add("end " + retCode);
    }
}
