package com.welrorel.btota.data;

/**
 * What the VCI tells of its MCU: its firmware version.
 */
public class VciMcuInfo {
    private final String version;

    public VciMcuInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
