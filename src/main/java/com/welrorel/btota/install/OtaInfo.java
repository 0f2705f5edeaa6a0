package com.welrorel.btota.install;

/**
 * What an OTA request installs: the file and the version it brings.
 */
public class OtaInfo {
    private final String filePath;
    private final String targetVer;

    public OtaInfo(String filePath, String targetVer) {
        this.filePath = filePath;
        this.targetVer = targetVer;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTargetVer() {
        return targetVer;
    }
}
