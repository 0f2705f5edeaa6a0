/*
 * Checks three things in Hex: parsing and printing of hex bytes, the frame checksum, and the
 * prefix compare.
 */
package com.welrorel.vcilink.vcimanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HexTest {
    @Test
    public void parseAndToStringRoundTrip() {
        // Spaces are optional and case is ignored, so 0102 gives two bytes.
        byte[] data = Hex.parse("A5 a5 00 03 0102 FF");
        assertArrayEquals(new byte[]{(byte) 0xA5, (byte) 0xA5, 0, 3, 1, 2, (byte) 0xFF}, data);
        assertArrayEquals(data, Hex.parse(Hex.toString(data)));
        // toString with offset 2 and length 2 prints just those bytes; length 0 gives an empty
        // string.
        assertEquals("00 03", Hex.toString(data, 2, 2));
        assertEquals("", Hex.toString(data, 0, 0));
        assertEquals(0, Hex.parse("").length);
    }

    @Test
    public void genCrcWritesTheFrameChecksumIntoTheLastByte() {
        byte[] frame = Hex.parse("A5 A5 00 02 F0 01 00");
        Hex.GenCRC(frame, frame.length);
        // The checksum is the inverted sum of the bytes after the A5 A5 header: 00 + 02 + F0 + 01
        // = F3, inverted to 0C.
        assertEquals((byte) ~(0x02 + 0xF0 + 0x01), frame[6]);
        // An empty frame must not throw.
        Hex.GenCRC(new byte[0], 0);
    }

    @Test
    public void compareNeedsLenBytesOnBothSides() {
        byte[] a = {1, 2, 3};
        // Only the first len bytes count, but both arrays need at least len of them.
        assertTrue(Hex.compare(a, new byte[]{1, 2, 9}, 2));
        assertFalse(Hex.compare(a, new byte[]{1, 2, 9}, 3));
        assertFalse(Hex.compare(new byte[0], a, 1));
        assertFalse(Hex.compare(a, new byte[]{1}, 2));
    }
}
