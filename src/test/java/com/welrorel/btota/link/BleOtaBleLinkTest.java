/*
 * Drives BleOtaBleLink under Robolectric against a fake VCI that collects the link's reported
 * events in heard and its characteristic writes in writes. The tests cover connecting and turning
 * on RX notifications, reconnecting to the saved device from init, and reconnecting after a drop.
 * They also cover splitting sends into MTU-sized writes, retrying busy writes, and building frames
 * from notifications.
 */
package com.welrorel.btota.link;

import static com.welrorel.btota.link.FakeVci.ADDRESS;
import static com.welrorel.btota.link.FakeVci.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;

import com.welrorel.btota.cmd.VciCmd;
import com.welrorel.vcilink.common.LinkCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleOtaBleLinkTest {
    private final FakeVci vci = FakeVci.connected();
    private final BleOtaBleLink link = vci.link;

    @After
    public void tearDown() {
        vci.close();
    }

    @Test
    public void connectByAddressReportsStateAndMtuSavesDeviceAndEnablesRxNotify() throws Exception {
        await(() -> vci.heard.contains("state " + ADDRESS + " false>true"));
        // An MTU of 517 leaves 514 bytes per write after the 3-byte ATT header, as the send test
        // expects.
        assertTrue(vci.heard.contains("mtu 517"));
        assertTrue(link.isConnected());
        assertTrue(link.isDeviceConnected(FakeVci.device()));
        assertEquals(ADDRESS, link.getConnectedDevice().getAddress());
        // 00002902 is the standard Client Characteristic Configuration descriptor;
        // ENABLE_NOTIFICATION_VALUE written there turns on notifications for RX.
        BluetoothGattDescriptor cccd = vci.rx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());

        // Connecting again to the device already connected is reported as true>true, not as a
        // drop.
        link.connect(FakeVci.device());
        await(() -> vci.heard.contains("state " + ADDRESS + " true>true"));
    }

    /** Connecting (the field vci) saved the address, to which init() connects. */
    @Test
    public void initReconnectsToTheSavedDevice() {
        link.disconnect();
        assertFalse(link.isConnected());
        link.init();
        vci.accept();
        assertTrue(link.isConnected());
        assertEquals(ADDRESS, link.getConnectedDevice().getAddress());
    }

    @Test
    public void disconnectAndReconnectAfterADrop() throws Exception {
        int gatts = shadowOf(FakeVci.device()).getBluetoothGatts().size();
        // Feigns a dropped connection: the link must report true>false and then open a new GATT to
        // the same device, which the higher gatt count shows.
        vci.linkCallback.onConnectionStateChange(vci.gatt, BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED);
        await(() -> vci.heard.contains("state " + ADDRESS + " true>false"));
        await(() -> shadowOf(FakeVci.device()).getBluetoothGatts().size() > gatts);
        Thread.sleep(100); // lets connect() store the new gatt
        vci.accept();
        assertTrue(link.isConnected());

        vci.heard.clear();
        link.disconnect();
        await(() -> vci.heard.contains("state " + ADDRESS + " true>false"));
        assertFalse(link.isConnected());
        assertTrue(shadowOf(vci.gatt).isClosed());
    }

    @Test
    public void sendDataIsSplitIntoMtuSizedWrites() throws Exception {
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        link.sendData(data);
        // 1000 bytes at 514 per write give writes of 514 and 486.
        assertEquals(2, vci.writes.size());
        assertEquals(514, vci.writes.get(0).length);
        assertEquals(486, vci.writes.get(1).length);
        await(() -> vci.heard.contains("send 486"));

        // Writes refused while an earlier one is pending go out once the link takes them again.
        shadowOf(vci.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // sendData must not return before both writes went out, so the count is 2 + 2 right after
        // it returns.
        new Thread(() -> {
            LinkCommon.threadSleep(100);
            shadowOf(vci.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        }).start();
        link.sendData(data);
        assertEquals(4, vci.writes.size());
    }

    @Test
    public void receivedFramesAreParsedQueuedAndCleaned() throws Exception {
        byte[] frame = new VciCmd((byte) 0x22, new byte[]{1, 2, 3, 4}).getBytes();
        // The frame comes in two notifications of 4 and 6 bytes, and recvCmd must still return it
        // whole.
        vci.send(Arrays.copyOf(frame, 4));
        vci.send(Arrays.copyOfRange(frame, 4, frame.length));
        assertArrayEquals(frame, link.recvCmd(1000).getBytes());
        await(() -> vci.heard.contains("receive 4") && vci.heard.contains("receive 6"));

        byte[] bad = frame.clone();
        // A changed checksum makes the frame invalid, so recvCmd passes it by and returns null
        // after the timeout.
        bad[bad.length - 1]++;
        vci.send(bad);
        assertNull(link.recvCmd(100));

        vci.send(frame);
        vci.send(Arrays.copyOf(frame, 6));
        // Clears the whole frame and the 6 bytes already received; the last 4 bytes alone hold no
        // header and make no frame.
        link.cleanInput();
        vci.send(Arrays.copyOfRange(frame, 6, frame.length));
        assertNull(link.recvCmd(100));
    }
}
