package com.welrorel.vcilink.common;

public class LinkCommon {
    /**
     * Sleeps; an interrupt ends the sleep and stays pending for the caller to see.
     */
    public static void threadSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
