package com.welrorel.btota.install;

import com.welrorel.btota.cmd.VciCmd;
import com.welrorel.btota.link.IBleOtaLink;
import com.welrorel.osal.process.CancelableThread;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

/**
 * Sends a firmware file to the VCI: a start frame (size, target version), the file in data frames
 * (offset, up to 256 bytes) and an end frame (CRC32). The VCI answers each frame with the same
 * command, first data byte 0 for yes.
 */
public class VciOtaInstaller extends CancelableThread {
    private static final byte CMD_START = 0x10;
    private static final byte CMD_DATA = 0x11;
    private static final byte CMD_END = 0x12;
    private static final int PACKET_SIZE = 256;
    private static final int ANSWER_TIMEOUT = 3000;

    private final IBleOtaLink link;
    private final String filePath;
    private final String targetVer;
    private final OtaInstallCallback callback;

    public VciOtaInstaller(IBleOtaLink link, String filePath, String targetVer, OtaInstallCallback callback) {
        this.link = link;
        this.filePath = filePath;
        this.targetVer = targetVer;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(filePath));
        } catch (Exception e) {
            callback.onOtaInstallEnd(-1, "file can't be read: " + filePath);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(file);
        link.cleanInput();

        byte[] ver = targetVer.getBytes();
        if (!request(CMD_START, ByteBuffer.allocate(4 + ver.length).putInt(file.length).put(ver).array())) {
            return;
        }
        for (int offset = 0; offset < file.length; offset += PACKET_SIZE) {
            int len = Math.min(PACKET_SIZE, file.length - offset);
            if (!request(CMD_DATA, ByteBuffer.allocate(4 + len).putInt(offset).put(file, offset, len).array())) {
                return;
            }
            callback.onOtaInstallProgress(offset + len, file.length);
        }
        if (request(CMD_END, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array())) {
            callback.onOtaInstallEnd(0, "ota done");
        }
    }

    /**
     * Sends one frame and waits for its answer; ends the install when none comes or it says no.
     */
    private boolean request(byte cmd, byte[] data) {
        link.sendData(new VciCmd(cmd, data).getBytes());
        VciCmd answer = link.recvCmd(ANSWER_TIMEOUT);
        if (answer == null) {
            callback.onOtaInstallEnd(-2, "no answer to command " + cmd);
            return false;
        }
        if (answer.getCmd() != cmd || answer.getData().length == 0 || answer.getData()[0] != 0) {
            callback.onOtaInstallEnd(-3, "command " + cmd + " refused");
            return false;
        }
        return true;
    }
}
