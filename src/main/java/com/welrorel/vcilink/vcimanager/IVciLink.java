package com.welrorel.vcilink.vcimanager;

/**
 * A link that carries VCI frames.
 */
public interface IVciLink {
    void cleanInput();

    void cleanOutput();

    void send(byte[] data);

    /**
     * Copies the next whole frame into buf.
     *
     * @return its length, at most maxLen; 0 when none came within timeoutMs
     */
    int recvFrame(byte[] buf, int maxLen, int timeoutMs);
}
