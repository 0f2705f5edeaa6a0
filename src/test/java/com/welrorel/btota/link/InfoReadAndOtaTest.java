/*
 * Drives BleOtaBleLink against a FakeVci to check two things: an info read goes through the
 * command link, and an OTA sends the file in order, reports progress and ends with a code. Each
 * test gets its own FakeVci, already connected by the field initializer, and closes it afterwards.
 * Each test sets vci.answer to choose how the fake replies to the frames the link writes. It then
 * calls await, which runs the main looper until the listener record shows the expected event.
 */
package com.welrorel.btota.link;

import static com.welrorel.btota.link.FakeVci.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welrorel.btota.cmd.VciCmd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class InfoReadAndOtaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final FakeVci vci = FakeVci.connected();

    @After
    public void tearDown() {
        vci.close();
    }

    @Test
    public void readInfoAsksTheVciThroughTheCmdLink() throws Exception {
        // Only an empty 0x01 frame gets an answer, carrying the text V2.05, which the listener
        // then records as "info V2.05".
        vci.answer = cmd -> cmd.getCmd() == 0x01 && cmd.getData().length == 0 ? new VciCmd((byte) 0x01, "V2.05".getBytes()) : null;
        // Connecting already added entries to heard, so it is cleared before the read.
        vci.heard.clear();
        vci.link.requestRadInfo();
        await(() -> vci.heard.contains("info V2.05"));
        // The request and its answer belong to the VciCmdLink alone.
        assertFalse(vci.heard.stream().anyMatch(e -> e.startsWith("send") || e.startsWith("receive")));
        // The answer is not left queued for recvCmd either.
        assertNull(vci.link.recvCmd(0));

        // With no answer the read still ends, reporting a null info.
        vci.answer = cmd -> null;
        vci.link.requestRadInfo();
        await(() -> vci.heard.contains("info null"));
    }

    @Test
    public void otaSendsTheFileAndReportsProgress() throws Exception {
        // The file holds i modulo 256 at each index, so a reordered or dropped chunk changes the
        // content.
        byte[] file = new byte[600];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        File path = folder.newFile("fw.bin");
        Files.write(path.toPath(), file);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Slot 0 takes the size from the 0x10 frame and slot 1 the CRC from the 0x12 frame; an
        // array lets the lambda store them.
        long[] sizeAndCrc = new long[2];
        // ByteBuffer reads big-endian ints. A 0x11 frame starts with the offset of its chunk, and
        // only a chunk whose offset equals the bytes received so far is kept, so a repeated chunk
        // is not appended twice. Every frame is acknowledged with its own command and a 0 byte.
        vci.answer = cmd -> {
            ByteBuffer data = ByteBuffer.wrap(cmd.getData());
            if (cmd.getCmd() == 0x10) {
                sizeAndCrc[0] = data.getInt();
            } else if (cmd.getCmd() == 0x11 && data.getInt() == received.size()) {
                received.write(cmd.getData(), 4, cmd.getData().length - 4);
            } else if (cmd.getCmd() == 0x12) {
                // The CRC arrives as a signed int and is masked to its unsigned value so it can
                // equal CRC32.getValue().
                sizeAndCrc[1] = data.getInt() & 0xFFFFFFFFL;
            }
            return FakeVci.frame(cmd.getCmd(), 0);
        };
        vci.link.requestOta(path.getPath());
        await(() -> vci.heard.contains("end 0"));
        // Progress comes in 256-byte steps, the last one partial: 256, 512, then 600 = 512 + 88.
        assertEquals(Arrays.asList("progress 256/600", "progress 512/600", "progress 600/600"),
                vci.heard.stream().filter(e -> e.startsWith("progress")).collect(java.util.stream.Collectors.toList()));
        assertArrayEquals(file, received.toByteArray());
        CRC32 crc = new CRC32();
        crc.update(file);
        assertArrayEquals(new long[]{600, crc.getValue()}, sizeAndCrc);
    }

    @Test
    public void otaEndsWithAnErrorForAMissingFileARefusalAndNoAnswer() throws Exception {
        File path = folder.newFile("fw.bin");
        // 300 zero bytes; only the file's presence matters for the refusal and for the silent VCI.
        Files.write(path.toPath(), new byte[300]);

        // A path that does not exist ends the OTA with -1.
        vci.link.requestOta(new File(folder.getRoot(), "missing.bin").getPath());
        await(() -> vci.heard.contains("end -1"));

        // Answering every frame with status byte 1 makes the link end the OTA with -3.
        vci.answer = cmd -> FakeVci.frame(cmd.getCmd(), 1);
        vci.link.requestOta(path.getPath());
        await(() -> vci.heard.contains("end -3"));

        // With no answer at all the OTA ends with -2, but only later.
        vci.answer = cmd -> null;
        vci.link.requestOta(path.getPath());
        // A read asked during an OTA answers null at once.
        vci.link.requestRadInfo();
        await(() -> vci.heard.contains("info null"));
        // The info read finished before the -2 end, so it did not wait for the OTA.
        assertFalse(vci.heard.contains("end -2"));
        await(() -> vci.heard.contains("end -2"));
    }
}
