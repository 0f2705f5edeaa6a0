/*
 * A plain holder for what the DoIP self-test found, with a getter and a chained setter for each
 * field. Every setter returns this, so a result can be built in one expression, such as new
 * DoIpResult().setVin(v).setInitFlag(true). No value is checked or converted. Strings stay null
 * and flags stay false until they are set.
 */
package com.welrorel.vcilink.vcimanager;

/**
 * What the DoIP checks of the self-test found.
 */
public class DoIpResult {
    private String chipType;
    private String macAddress;
    private String phyId1;
    private String phyId2;
    /**
     * The four flags read false until their setter is called, so a check that was never set looks
     * the same as one that failed.
     */
    private boolean initFlag;
    private boolean loopFlag;
    private boolean mode1Flag;
    private boolean mode2Flag;
    /**
     * vin, addr, eid and gid are kept as text, with no format checks.
     */
    private String vin;
    private String addr;
    private String eid;
    private String gid;

    public String getChipType() {
        return chipType;
    }

    /**
     * Each setter changes this same instance and returns it, not a copy, so a chain changes the
     * object it started from.
     */
    public DoIpResult setChipType(String chipType) {
        this.chipType = chipType;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DoIpResult setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public String getPhyId1() {
        return phyId1;
    }

    public DoIpResult setPhyId1(String phyId1) {
        this.phyId1 = phyId1;
        return this;
    }

    public String getPhyId2() {
        return phyId2;
    }

    public DoIpResult setPhyId2(String phyId2) {
        this.phyId2 = phyId2;
        return this;
    }

    public boolean isInitFlag() {
        return initFlag;
    }

    public DoIpResult setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
        return this;
    }

    public boolean isLoopFlag() {
        return loopFlag;
    }

    public DoIpResult setLoopFlag(boolean loopFlag) {
        this.loopFlag = loopFlag;
        return this;
    }

    public boolean isMode1Flag() {
        return mode1Flag;
    }

    public DoIpResult setMode1Flag(boolean mode1Flag) {
        this.mode1Flag = mode1Flag;
        return this;
    }

    public boolean isMode2Flag() {
        return mode2Flag;
    }

    public DoIpResult setMode2Flag(boolean mode2Flag) {
        this.mode2Flag = mode2Flag;
        return this;
    }

    public String getVin() {
        return vin;
    }

    public DoIpResult setVin(String vin) {
        this.vin = vin;
        return this;
    }

    public String getAddr() {
        return addr;
    }

    public DoIpResult setAddr(String addr) {
        this.addr = addr;
        return this;
    }

    public String getEid() {
        return eid;
    }

    public DoIpResult setEid(String eid) {
        this.eid = eid;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public DoIpResult setGid(String gid) {
        this.gid = gid;
        return this;
    }
}
