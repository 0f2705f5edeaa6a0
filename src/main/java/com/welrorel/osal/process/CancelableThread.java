package com.welrorel.osal.process;

/**
 * A task on its own thread; interrupt() cancels it.
 */
public abstract class CancelableThread extends Thread {
    public CancelableThread taskStart() {
        start();
        return this;
    }
}
