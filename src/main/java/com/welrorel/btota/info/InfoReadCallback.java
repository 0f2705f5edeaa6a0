package com.welrorel.btota.info;

import com.welrorel.btota.data.VciMcuInfo;

public interface InfoReadCallback {
    /**
     * @param info null when the VCI could not be asked or gave no valid answer
     */
    void readInfoEnd(VciMcuInfo info);
}
