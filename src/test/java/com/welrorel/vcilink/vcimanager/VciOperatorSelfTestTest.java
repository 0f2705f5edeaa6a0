/*
 * Runs the static checks of VciOperatorSelfTest on the test thread while a second thread plays the
 * VCI's replies through FakeVci, then asserts what each check returns or stores. Some checks only
 * store readings, such as the drive voltages, which later checks read; so GetDrvVoltage runs
 * before the line checks. whileVciSends is the one place frames are sent, and it stops its sender
 * before returning, so each check sees only the frames given to it.
 */
package com.welrorel.vcilink.vcimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welrorel.btota.link.FakeVci;
import com.welrorel.vcilink.common.LinkCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The hidden commands are blank, so a check sends nothing: the VCI's frames reach it while it
 * waits, sent here every 300 ms until the check returns.
 */
@RunWith(RobolectricTestRunner.class)
public class VciOperatorSelfTestTest {
    private final FakeVci vci = FakeVci.connected();

    @After
    public void tearDown() {
        vci.close();
    }

    private static byte[] frame(int cmd, int... data) {
        return FakeVci.frame(cmd, data).getBytes();
    }

    private <T> T whileVciSends(Callable<T> check, byte[]... frames) throws Exception {
        // The checks reach the VCI through LinkManager, which must hold the fake's link for the
        // frames to arrive.
        assertSame(vci.link, LinkManager.get().getLink());
        AtomicBoolean done = new AtomicBoolean();
        Thread sender = new Thread(() -> {
            // The first frames go out 300 ms after start, then again every 300 ms for as long as
            // the check keeps waiting.
            for (LinkCommon.threadSleep(300); !done.get(); LinkCommon.threadSleep(300)) {
                for (byte[] f : frames) {
                    vci.send(f);
                }
            }
        });
        sender.start();
        try {
            return check.call();
        } finally {
            done.set(true);
            sender.join();
        }
    }

    @Test
    public void checkCommunication() throws Exception {
        // Only the reply's command differs: 0xF0 passes, 0xF1 fails.
        assertTrue(whileVciSends(VciOperatorSelfTest::CheckCommunication, frame(0xF0, 0)));
        assertFalse(whileVciSends(VciOperatorSelfTest::CheckCommunication, frame(0xF1, 0)));
    }

    @Test
    public void driveVoltages() throws Exception {
        // Executors.callable wraps the void read. The bytes are tenths of a volt: 120, 80 and 50
        // read back as 12.0, 8.0 and 5.0, which the Check methods then return without any frame.
        whileVciSends(Executors.callable(VciOperatorSelfTest::GetDrvVoltage), frame(0xFC, 0x05, 120, 80, 50));
        assertEquals(5.0f, VciOperatorSelfTest.CheckDrvVoltage5V(), 0.01f);
        assertEquals(8.0f, VciOperatorSelfTest.CheckDrvVoltage8V(), 0.01f);
        assertEquals(12.0f, VciOperatorSelfTest.CheckDrvVoltage12V(), 0.01f);
    }

    @Test
    public void checkDA() throws Exception {
        // After the leading 0x06, data[1..80] hold the ramp 0..79 and the last 20 bytes are zero.
        int[] data = new int[101];
        data[0] = 0x06;
        for (int i = 0; i < 80; i++) {
            data[i + 1] = i;
        }
        assertTrue(whileVciSends(VciOperatorSelfTest::CheckDA, frame(0xFC, data)));
        // Setting the eleventh ramp value from 10 to 50 makes the check fail.
        data[11] = 50;
        assertFalse(whileVciSends(VciOperatorSelfTest::CheckDA, frame(0xFC, data)));
    }

    /** The answer to step 1..10 of the line up-load check, every channel at value. */
    private static byte[] lineStep(int state, int value) {
        // data[1] stays 0, data[2] is the state and data[3..15] are 13 channel readings, all equal
        // to value.
        int[] data = new int[16];
        data[0] = 0x07;
        data[2] = state;
        for (int i = 3; i < 16; i++) {
            data[i] = value;
        }
        return frame(0xFC, data);
    }

    @Test
    public void lineUpLoadAndChannels() throws Exception {
        // The line check is judged against the stored drive voltage, here 12.0 V, so that voltage
        // is read first.
        whileVciSends(Executors.callable(VciOperatorSelfTest::GetDrvVoltage), frame(0xFC, 0x05, 120, 80, 50));
        byte[][] good = {lineStep(0, 0), lineStep(0, 0), lineStep(1, 120), lineStep(1, 120), lineStep(1, 120),
                lineStep(1, 120), lineStep(0, 0), lineStep(0, 0), lineStep(0, 0x30), lineStep(0, 0x10)};
        // SendCheckLineUpLoadCom takes the ten step replies; the two getters then return codes
        // from what it stored, both 0 for the good steps.
        Callable<int[]> check = () -> {
            VciOperatorSelfTest.SendCheckLineUpLoadCom();
            return new int[]{VciOperatorSelfTest.CheckLineUpLoad(), VciOperatorSelfTest.CheckChNoCom()};
        };
        assertEquals("[0, 0]", Arrays.toString(whileVciSends(check, good)));

        byte[][] lineFault = good.clone();
        // A first step of state 1 with every channel at 0 gives line code 27 and leaves the
        // channel code at 0.
        lineFault[0] = lineStep(1, 0);
        assertEquals("[27, 0]", Arrays.toString(whileVciSends(check, lineFault)));

        byte[][] channelFault = good.clone();
        // In step 3 the first channel reads 0 instead of 120, so only the channel code becomes 1.
        channelFault[2] = frame(0xFC, 0x07, 0, 1, 0, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120);
        assertEquals("[0, 1]", Arrays.toString(whileVciSends(check, channelFault)));

        // A 0x07 reply with no state or readings gives 16 for both codes.
        assertEquals("[16, 16]", Arrays.toString(whileVciSends(check, frame(0xFC, 0x07))));

        // At 13.0 V, readings of 12.8 V and more are bytes of 128 and more.
        whileVciSends(Executors.callable(VciOperatorSelfTest::GetDrvVoltage), frame(0xFC, 0x05, 130, 80, 50));
        byte[][] high = good.clone();
        // Step 3 at 127, that is 12.7 V, still passes against 13.0 V.
        high[2] = lineStep(1, 127);
        assertEquals("[0, 0]", Arrays.toString(whileVciSends(check, high)));
        // A first step of state 0 with readings of 130 gives line code 17.
        high[0] = lineStep(0, 130);
        assertEquals("[17, 0]", Arrays.toString(whileVciSends(check, high)));
    }

    @Test
    public void testCanAndOutputPulse() throws Exception {
        // TestCAN returns 0 when the second data byte is 0x18 and 2 when it is 0x22.
        assertEquals(0, (int) whileVciSends(VciOperatorSelfTest::TestCAN, frame(0xFC, 0, 0x18)));
        assertEquals(2, (int) whileVciSends(VciOperatorSelfTest::TestCAN, frame(0xFC, 0, 0x22)));

        // CheckOutputPulse returns 0 with 72 at data bytes 3 and 6, 2 when byte 6 is 120, and 5
        // when the reply holds a single data byte.
        assertEquals(0, (int) whileVciSends(VciOperatorSelfTest::CheckOutputPulse, frame(0xFC, 0, 0, 0, 72, 0, 0, 72)));
        assertEquals(2, (int) whileVciSends(VciOperatorSelfTest::CheckOutputPulse, frame(0xFC, 0, 0, 0, 72, 0, 0, 120)));
        assertEquals(5, (int) whileVciSends(VciOperatorSelfTest::CheckOutputPulse, frame(0xFC, 0)));
        // Called with no sender running, nothing answers and it returns 1.
        assertEquals(1, VciOperatorSelfTest.CheckOutputPulse());
    }

    @Test
    public void canTransceiverCannotMatchTheBlankCommand() throws Exception {
        // Twenty zero bytes are sent; with the hidden command blank, checkCanTransceiver returns
        // false.
        assertFalse(whileVciSends(VciOperatorSelfTest::checkCanTransceiver, new byte[20]));
    }

    @Test
    public void doIpChecksFillTheResult() throws Exception {
        DoIpResult result = new DoIpResult();
        // chip type at frame bytes 8..23, MAC at 25..30, PHY ids at 32..33 and 35..36
        int[] info = {0, 0, 0, 'T', 'J', 'A', '1', '1', '0', '1', 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0x02, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0, 0x00, 0x1B, 0, 0x00, 0x2C};
        // The zeros after TJA1101 are dropped from the chip type. The MAC prints as
        // colon-separated upper-case hex, and each PHY id as its two bytes in four hex digits.
        whileVciSends(Executors.callable(() -> VciOperatorSelfTest.doIpTestInfo(result)), frame(0xFC, info));
        assertEquals("TJA1101", result.getChipType());
        assertEquals("02:1A:2B:3C:4D:5E", result.getMacAddress());
        assertEquals("001B", result.getPhyId1());
        assertEquals("002C", result.getPhyId2());

        // Data byte 4 set to 0x02 sets the init flag and leaves the loop flag clear.
        whileVciSends(Executors.callable(() -> VciOperatorSelfTest.doIpLoopTest(result)), frame(0xFC, 0, 0, 0, 0, 0x02));
        assertTrue(result.isInitFlag());
        assertFalse(result.isLoopFlag());

        // Data byte 4 set to 0x01 sets mode 2 and leaves mode 1 clear.
        whileVciSends(Executors.callable(() -> VciOperatorSelfTest.doIpPinTest(result)), frame(0xFC, 0, 0, 0, 0, 0x01));
        assertFalse(result.isMode1Flag());
        assertTrue(result.isMode2Flag());
    }

    @Test
    public void doIpGetInfoClosesWhenTheVciDoesNotAnswer() {
        DoIpResult result = new DoIpResult();
        AtomicBoolean called = new AtomicBoolean();
        // No sender runs, so nothing answers: the callback has not been called when doIpGetInfo
        // returns, and the VIN stays unset.
        VciOperatorSelfTest.doIpGetInfo(result, status -> called.set(true));
        assertFalse(called.get());
        assertNull(result.getVin());
    }
}
