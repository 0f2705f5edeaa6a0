/*
 * Checks how VciCmd.input frames the bytes held in an MBMgr. It must skip the bytes before the A5
 * A5 header and return null until a whole frame is buffered. Frames that come back to back are
 * taken one per call, and getValid flags a bad checksum.
 */
package com.welrorel.btota.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VciCmdTest {
    /**
     * An 8-byte frame: A5 A5, length 00 03, command 01, data 31 32, checksum.
     */
    private final byte[] frame = new VciCmd((byte) 0x01, new byte[]{0x31, 0x32}).getBytes();

    @Test
    public void inputDropsBytesBeforeTheHeader() {
        MBMgr mb = new MBMgr(4);
        mb.addData(new byte[]{0x00, (byte) 0xA5, 0x13});
        mb.addData(frame);
        VciCmd cmd = VciCmd.input(mb);
        assertArrayEquals(frame, cmd.getBytes());
        assertTrue(cmd.getValid());
        assertArrayEquals(new byte[]{0x31, 0x32}, cmd.getData());
        assertEquals(0, mb.getLength());
    }

    @Test
    public void inputWaitsForAnIncompleteFrame() {
        MBMgr mb = new MBMgr(16);
        mb.addData(new byte[]{frame[0]});
        assertNull(VciCmd.input(mb));
        mb.addData(new byte[]{frame[1], frame[2], frame[3], frame[4]});
        assertNull(VciCmd.input(mb));
        // The length field asks for 3 + 5 = 8 bytes, so none of the five is taken out yet.
        assertEquals(5, mb.getLength());
        mb.addData(new byte[]{frame[5], frame[6], frame[7]});
        assertArrayEquals(frame, VciCmd.input(mb).getBytes());
    }

    @Test
    public void inputTakesTwoFramesInTurnAndFlagsABadChecksum() {
        byte[] bad = frame.clone();
        // Changing a data byte leaves the checksum stale, so the second frame still parses but
        // fails getValid.
        bad[5] = 0x33;
        MBMgr mb = new MBMgr(16);
        mb.addData(frame);
        mb.addData(bad);
        assertTrue(VciCmd.input(mb).getValid());
        assertFalse(VciCmd.input(mb).getValid());
        assertNull(VciCmd.input(mb));
    }
}
