/*
 * An immutable pair: a current count and the total it counts towards, both as long.
 */
package com.welrorel.btota.install;

public class ProgressInfo {
    private final long current;
    private final long total;

    public ProgressInfo(long current, long total) {
        this.current = current;
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }
}
