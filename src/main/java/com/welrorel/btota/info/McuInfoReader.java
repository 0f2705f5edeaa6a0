/*
 * Runs on its own thread and sends a read-info frame with no data over the command channel, then
 * waits up to three seconds for the answer. The callback is called once, with the answer's data
 * turned into a string as the version, or with null when the link is down, there is no channel, no
 * answer came or its checksum fails.
 */
package com.welrorel.btota.info;

import com.welrorel.btota.cmd.VciCmd;
import com.welrorel.btota.data.VciMcuInfo;
import com.welrorel.btota.link.IBleOtaLink;
import com.welrorel.btota.link.VciCmdLink;
import com.welrorel.osal.process.CancelableThread;

/**
 * Asks the VCI for its firmware version through the VciCmdLink.
 */
public class McuInfoReader extends CancelableThread {
    private static final byte CMD_READ_INFO = 0x01;
    private static final int ANSWER_TIMEOUT = 3000;

    private final IBleOtaLink link;
    private final VciCmdLink vciCmdLink;
    private final InfoReadCallback callback;

    public McuInfoReader(IBleOtaLink link, VciCmdLink vciCmdLink, InfoReadCallback callback) {
        this.link = link;
        this.vciCmdLink = vciCmdLink;
        this.callback = callback;
    }

    @Override
    public void run() {
        VciCmd answer = null;
        if (link.isConnected() && vciCmdLink != null) {
            answer = vciCmdLink.sendRecv(new VciCmd(CMD_READ_INFO, new byte[0]), ANSWER_TIMEOUT);
        }
        // new String uses the platform's default charset for the answer bytes.
        callback.readInfoEnd(answer != null && answer.getValid() ? new VciMcuInfo(new String(answer.getData())) : null);
    }
}
