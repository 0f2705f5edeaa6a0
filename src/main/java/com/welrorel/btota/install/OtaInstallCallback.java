package com.welrorel.btota.install;

public interface OtaInstallCallback {
    void onOtaInstallProgress(long progress, long total);

    /**
     * @param ret 0 done, -1 file not readable, -2 no answer, -3 refused by the VCI
     */
    void onOtaInstallEnd(int ret, String msg);
}
