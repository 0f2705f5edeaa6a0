package com.welrorel.vcilink.vcimanager;

import java.util.Arrays;

public class VciOperatorHelp {
    /** The longest frame: a 2-byte length field plus header, length and checksum. */
    private static final int MAX_FRAME_LEN = 0xFFFF + 5;

    /**
     * Sends cmd, when not null, on a cleaned input; then waits for one frame.
     *
     * @return the frame's bytes, or null when none came within timeoutMs
     */
    public static byte[] sendRecvFrame(byte[] cmd, int timeoutMs) {
        IVciLink link = LinkManager.get().getLink();
        if (cmd != null) {
            link.cleanInput();
            link.send(cmd);
        }
        byte[] buf = new byte[MAX_FRAME_LEN];
        int len = link.recvFrame(buf, buf.length, timeoutMs);
        return len > 0 ? Arrays.copyOf(buf, len) : null;
    }
}
