/*
 * Runs hardware self-tests on a VCI device. Each test sends command frames, mostly through
 * VciOperatorHelp.sendRecvFrame, and judges the replies by fixed byte offsets. The tests share
 * static state. GetDrvVoltage fills m_storeADV with three drive-voltage bytes.
 * SendCheckLineUpLoadCom feeds ten reply frames through dealLineUpLoadRet, which marks faults in
 * m_storeUpLineErrNum. CheckLineUpLoad, CheckChNoCom and the voltage getters only read those
 * arrays, so they give meaningful results only after those calls have run. The DoIP helpers parse
 * replies into a DoIpResult, and doIpGetInfo runs a longer exchange that always finishes with
 * close13400.
 */
package com.welrorel.vcilink.vcimanager;

import com.welrorel.vcilink.common.LinkCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * vci防错工装测试
 */
public class VciOperatorSelfTest {
    private static final String TAG = "VciOperatorSelfTest";

    /**
     * Holds the three voltage bytes from the latest GetDrvVoltage reply. Slot 2 is read as
     * unsigned and also gates dealLineUpLoadRet (zero means code 16) and CheckLineUpLoad.
     */
    private static byte[] m_storeADV = new byte[3];
    /**
     * Fault flags, one byte per code. Indices 0–15 mark channels. Index 16 marks a bad frame, a
     * zero voltage or an unknown step. Indices 17–26 mark a step 1–10 in which all 13 channels
     * failed. Indices 27–34 mark a wrong status byte in steps 1–8.
     */
    private static byte[] m_storeUpLineErrNum = new byte[100];
    public static String[] LINE_UP_TEST_FAILED_RESULT = {"Line0-up", "Line1-up", "Line0-down drive", "Line1-down drive",
            "Line0-down", "Line1-down", "Line0-up drive", "Line1-up drive"};

    /**
     * 检测if和连接线
     */

    public static boolean CheckCommunication() {
        byte[] checkCmd = Hex.parse("");
        for (int i = 0; i < 3; i++) {
            byte[] recvData = VciOperatorHelp.sendRecvFrame(checkCmd, 1500);
            VciLog.e("CheckCommunication", "" + (recvData == null ? "" : Hex.toString(recvData)));
            // The length check keeps the read of index 4 inside the array.
            if (recvData != null && recvData.length > 5) {
                if (recvData[4] == (byte) 0xF0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets m_storeADV to zeros, then always makes all three exchanges. Each reply of 10 or more
     * bytes overwrites the values, so the last valid reply wins. If no reply is valid the values
     * stay zero, and dealLineUpLoadRet then reports code 16 for every step.
     */
    public static void GetDrvVoltage() {
        m_storeADV = new byte[3];
        byte[] checkCmd = Hex.parse("");
        VciLog.e(TAG, "GetDrvVoltage send:" + Hex.toString(checkCmd));
        for (int i = 0; i < 3; i++) {
            byte[] recvData = VciOperatorHelp.sendRecvFrame(checkCmd, 1500);
            VciLog.e(TAG, "GetDrvVoltage rec:" + (recvData == null ? "" : Hex.toString(recvData)));
            if (recvData != null && recvData.length >= 10) {
                // Frame bytes 8, 7 and 6 land in slots 0, 1 and 2. They feed the 5V, 8V and 12V
                // getters respectively.
                m_storeADV[0] = recvData[8];
                m_storeADV[1] = recvData[7];
                m_storeADV[2] = recvData[6];
            }
        }
    }


    /**
     * Refreshes m_storeADV first, then tries up to three times. Only a 107-byte reply with bytes 4
     * and 5 equal to 0xFC and 0x06 is judged; nulls and any other reply cause another attempt.
     */
    public static boolean CheckDA() {
        GetDrvVoltage();
        byte[] checkCmd = Hex.parse("");
        for (int i = 0; i < 3; i++) {
            byte[] recvData = VciOperatorHelp.sendRecvFrame(checkCmd, 1500);
            VciLog.e(TAG, "CheckDA:" + (recvData == null ? "" : Hex.toString(recvData)));
            if (recvData != null) {
                if (recvData.length == 107 && recvData[4] == (byte) 0xFC && recvData[5] == 0x06) {
                    // Big-endian length from bytes 2 and 3; for example 0x00 0x67 gives 103.
                    int len = (recvData[2] & 0xff) << 8 | recvData[3] & 0xff;
                    int index = 0;
                    // Stops at len-2 samples or 80, whichever comes first. With len 103 it checks
                    // 80 samples, bytes 6 through 85.
                    for (int i1 = 0; i1 < len - 2 && index < 80; i1++, index++) {
                        // The sample at index k is a signed byte and must lie between k-6 and k+6;
                        // for example index 10 accepts 4 to 16. The first sample outside its
                        // window returns false at once, with no retry.
                        if (recvData[index + 6] > (index + 6) || recvData[index + 6] < (index - 6)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears output and input on the link, then sends the command directly rather than through
     * sendRecvFrame. It then reads ten frames with 1000 ms timeouts each and passes them to
     * dealLineUpLoadRet as steps 1 to 10.
     */
    public static void SendCheckLineUpLoadCom() {

        byte[] checkCmd = Hex.parse("");
        LinkManager.get().getLink().cleanOutput();
        LinkManager.get().getLink().cleanInput();
        LinkManager.get().getLink().send(checkCmd);
        VciLog.e(TAG, "SendCheckLineUpLoadCom send: " + Hex.toString(checkCmd) + "" + Hex.toString(m_storeADV));
        // The ten steps' faults add up, and CheckLineUpLoad and CheckChNoCom read them all.
        m_storeUpLineErrNum = new byte[100];
        int cnt = 0;
        while (cnt < 10) {
            byte[] readData = new byte[256];
            // Each read gets a fresh 256-byte buffer. The returned length goes to
            // dealLineUpLoadRet, which rejects any frame that is not exactly 22 bytes.
            int recvLen = LinkManager.get().getLink().recvFrame(readData, 256, 1000);
            VciLog.e(TAG, "SendCheckLineUpLoadCom rec:" + Hex.toString(readData, 0, recvLen));
            // The pre-increment numbers the steps 1 to 10, matching the switch cases in
            // dealLineUpLoadRet.
            dealLineUpLoadRet(++cnt, readData, recvLen);
        }
    }

    /**
     * Scans codes 16 to 34 and stops at the first flagged one. It returns that code only if the
     * unsigned slot-2 voltage is 91–139 or above 200; otherwise it returns 0. With no flag set it
     * also returns 0. For example, code 19 flagged with a reading of 120 returns 19, but with 150
     * it returns 0.
     */
    public static int CheckLineUpLoad() {
        VciLog.e(TAG, "CheckLineUpLoad m_storeUpLineErrNum:" + Hex.toString(m_storeUpLineErrNum));
        VciLog.e(TAG, "CheckLineUpLoad m_storeADV:" + Hex.toString(m_storeADV));
        for (int i = 16; i < 35; i++) {
            if (1 == m_storeUpLineErrNum[i])
                if ((m_storeADV[2] & 0xff) > 90 && (m_storeADV[2] & 0xff) < 140 || (m_storeADV[2] & 0xff) > 200) {
                    return i;
                } else {
                    return 0;
                }
        }
        return 0;
    }

    /**
     * Sends one frame, after Hex.GenCRC runs over it, with a single 1000 ms attempt. Returns 0
     * only for an 8-byte reply whose byte 6 is 0x15 to 0x21 inclusive, and 2 otherwise. Byte 6 is
     * compared signed, so raw values above 0x7F count as below 0x15.
     */
    public static int TestCAN() {
        byte[] sendData = Hex.parse("");
        Hex.GenCRC(sendData, sendData.length);
        byte[] recvData = VciOperatorHelp.sendRecvFrame(sendData, 1000);
        VciLog.e(TAG, "TestCAN checkCmd2:" + (recvData == null ? "" : Hex.toString(recvData)));
        if (recvData != null && recvData.length == 8) {
            if (recvData[6] > 0x21) {
                return 2;
            }
            if (recvData[6] < 0x15) {
                return 2;
            }
            return 0;
        }
        return 2;
    }

    /**
     * 检测驱动电压
     */

    public static float CheckDrvVoltage5V() {
        // Slot 0 is read signed, so raw 50 gives about 5.0 and raw values above 127 give negative
        // results.
        return m_storeADV[0] * 0.1f;
    }

    public static float CheckDrvVoltage8V() {
        // Slot 1 is also read signed, the same way as slot 0.
        return m_storeADV[1] * 0.1f;
    }

    public static float CheckDrvVoltage12V() {
        // Masking reads slot 2 unsigned, so raw 200 gives about 20.0.
        return (m_storeADV[2] & 0xff) * 0.1f;
    }

    /**
     * Code 16 takes priority and returns 16. Otherwise it returns the lowest flagged channel from
     * 0 to 15. The result is 0 both when channel 0 is flagged and when no channel is.
     */
    public static int CheckChNoCom() {
        int index = 0;
        if (1 == m_storeUpLineErrNum[16]) {
            return 16;
        }
        for (int i = 0; i < 16; i++) {
            if (1 == m_storeUpLineErrNum[i]) {
                index = i;
                break;
            }
        }
        return index;

    }

    /**
     * Up to three attempts, but the first non-null reply decides. A length other than 13 returns
     * 5, a pulse count out of range returns 2, and a good reply returns 0. Three null replies
     * return 1.
     */
    public static int CheckOutputPulse() {

        byte[] checkCmd = Hex.parse("");
        Hex.GenCRC(checkCmd, checkCmd.length);
        for (int i = 0; i < 3; i++) {
            byte[] recvData = VciOperatorHelp.sendRecvFrame(checkCmd, 1500);
            VciLog.e(TAG, "CheckOutputPulse:" + (recvData == null ? "" : Hex.toString(recvData)));
            if (recvData != null) {
                if (recvData.length != 13) {
                    return 5;
                }
                // Each count is built high byte first, from bytes 7–8 and 10–11. For example 0x00
                // 0x48 gives 72, and 72/24 = 3.0.
                int pu = (recvData[7] << 8) | recvData[8];
                int pd = (recvData[10] << 8) | recvData[11];
                // Each count divided by 24 must lie in 1.8..4.2, so counts from 44 to 100 pass:
                // 43/24 ≈ 1.79 and 101/24 ≈ 4.21 both fail.
                if (pu / 24.0 < 1.8 || pu / 24.0 > 4.2) {
                    return 2;
                }
                if (pd / 24.0 < 1.8 || pd / 24.0 > 4.2) {
                    return 2;
                }
                return 0;
            }

        }
        return 1;
    }

    /**
     * 检测CAN收发器芯片
     */
    public static boolean checkCanTransceiver() {
        byte[] checkCmd;

        // Each round sends two frames and ignores the first reply. It returns true as soon as
        // Hex.compare with count 18 matches the second command against its reply; three failed
        // rounds return false.
        for (int i = 0; i < 3; ++i) {
            checkCmd = new byte[]{};
            VciOperatorHelp.sendRecvFrame(checkCmd, 1500);
            checkCmd = new byte[]{};
            byte[] recvData = VciOperatorHelp.sendRecvFrame(checkCmd, 1500);
            if (Hex.compare(checkCmd, recvData, 18)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates one step's 22-byte frame and records faults in m_storeUpLineErrNum. Bytes 4 and 5
     * must be 0xFC and 0x07, and slot 2 of m_storeADV must be nonzero; otherwise the result is
     * code 16. The 13 channel bytes sit at offsets 8 to 20. Flags are only ever set, never cleared
     * here, so faults from earlier steps remain.
     */
    private static int dealLineUpLoadRet(int step, byte[] recvData, int recvlen) {
        int ret = 0;
        if (null == recvData || 22 != recvlen || 0x07 != recvData[5] || (byte) 0xFC != recvData[4]) {
            m_storeUpLineErrNum[16] = 1;
            return 16;
        }
        if (0x00 == m_storeADV[2]) {
            m_storeUpLineErrNum[16] = 1;
            return 16;
        }
        int num = 0, i = 0;
        int[] channel = null;
        int flag = 0;
        // The steps differ in their checks. Steps 1, 2, 7 and 8 need status byte 7 to be 0 and
        // fail a channel whose unsigned value is 0x08 or more. Steps 3 to 6 need status 1 and fail
        // a channel outside a window around the slot-2 voltage. Steps 9 and 10 skip the status
        // check and use fixed signed windows.
        switch (step) {
            case 1:
                if (recvData[7] != 0x00) {
                    m_storeUpLineErrNum[27] = 1;
                    return 27;
                }
                // flag converts byte position to channel number. It starts at 1 and jumps from 3
                // to 6, so bytes 8–20 map to channels 1, 2, 3 and 6–15. Channels 0, 4 and 5 are
                // never flagged by this method.
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) >= 0x08) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                // When all 13 channels fail, only the whole-step code is recorded (17 for step 1)
                // and returned. With partial failures the channel flags are set and the failure
                // count is returned; with none, 0 is returned.
                if (13 == num) {
                    ret = 17;
                    m_storeUpLineErrNum[17] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 2:
                if (recvData[7] != 0x00) {
                    m_storeUpLineErrNum[28] = 1;
                    return 28;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) >= 0x08) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 18;
                    m_storeUpLineErrNum[18] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 3:
                if (0x01 != recvData[7]) {
                    m_storeUpLineErrNum[29] = 1;
                    return 29;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    // The window runs from the slot-2 reading minus 25 to plus 15. For example, a
                    // reading of 120 accepts channel bytes 95 to 135.
                    if ((recvData[i] & 0xff) < ((m_storeADV[2] & 0xff) - 25) || (recvData[i] & 0xff) > ((m_storeADV[2] & 0xff) + 15)) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 19;
                    m_storeUpLineErrNum[19] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 4:
                if (0x01 != recvData[7]) {
                    m_storeUpLineErrNum[30] = 1;
                    return 30;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) < ((m_storeADV[2] & 0xff) - 25) || (recvData[i] & 0xff) > ((m_storeADV[2] & 0xff) + 15)) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 20;
                    m_storeUpLineErrNum[20] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 5:
                if (0x01 != recvData[7]) {
                    m_storeUpLineErrNum[31] = 1;
                    return 31;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) < ((m_storeADV[2] & 0xff) - 25) || (recvData[i] & 0xff) > ((m_storeADV[2] & 0xff) + 15)) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 21;
                    m_storeUpLineErrNum[21] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 6:
                if (0x01 != recvData[7]) {
                    m_storeUpLineErrNum[32] = 1;
                    return 32;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) < ((m_storeADV[2] & 0xff) - 25) || (recvData[i] & 0xff) > ((m_storeADV[2] & 0xff) + 15)) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 22;
                    m_storeUpLineErrNum[22] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 7:
                if (recvData[7] != 0x00) {
                    m_storeUpLineErrNum[33] = 1;
                    return 33;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) >= 0x08) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 23;
                    m_storeUpLineErrNum[23] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 8:
                if (recvData[7] != 0x00) {
                    m_storeUpLineErrNum[34] = 1;
                    return 34;
                }
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    if ((recvData[i] & 0xff) >= 0x08) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 24;
                    m_storeUpLineErrNum[24] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 9:
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    // Compared signed, a channel passes only with values 0x1B to 0x41 (27 to 65);
                    // any other value counts as a failure.
                    if (recvData[i] < 0x1B || (recvData[i] > 0x2F && recvData[i] < 0x2D) || recvData[i] > 0x41) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 25;
                    m_storeUpLineErrNum[25] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;
            case 10:
                flag = 1;
                channel = new int[16];
                for (i = 8; i < 21; i++) {
                    // Compared signed, a channel passes with values 3 to 25 (0x03 to 0x19).
                    if (recvData[i] < 0x03 || recvData[i] > 0x19) {
                        channel[flag] = 1;
                        num++;
                    }
                    if (3 == flag)
                        flag = 5;
                    flag++;
                }
                if (13 == num) {
                    ret = 26;
                    m_storeUpLineErrNum[26] = 1;
                } else if (num > 0) {
                    for (i = 0; i < 16; i++) {
                        if (1 == channel[i]) {
                            m_storeUpLineErrNum[i] = 1;
                        }
                    }
                    ret = num;
                }
                break;

            // Any step number outside 1 to 10 is recorded as code 16.
            default:
                ret = 16;
                m_storeUpLineErrNum[16] = 1;
                break;
        }

        return ret;
    }

    /**
     * True for null or a zero-length string. It guards the hex formatting below.
     */
    public static boolean strEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    /**
     * One exchange with a 5000 ms timeout. A reply of 38 or more bytes fills the result. Bytes
     * 8–23, with zero bytes dropped, form the chip type text. Bytes 25–30 form the MAC, and bytes
     * 32–33 and 35–36 the two PHY ids. A shorter or null reply leaves doIpResult unchanged.
     */
    public static void doIpTestInfo(DoIpResult doIpResult) {
        byte[] ret = VciOperatorHelp.sendRecvFrame(Hex.parse(""), 5000);
        VciLog.e(TAG, "doIpTestInfo:" + (ret == null ? "" : Hex.toString(ret)));
        if (null != ret && ret.length >= 38) {
            List<Byte> list = new ArrayList<>();
            byte[] mac = new byte[6];
            byte[] phy_id1 = new byte[2];
            byte[] phy_id2 = new byte[2];
            for (int i = 0; i < ret.length; i++) {
                if (i >= 8 && i <= 23) {
                    if (ret[i] == 0x00) {
                        continue;
                    }
                    list.add(ret[i]);
                }
                if (i >= 25 && i <= 30) {
                    mac[i - 25] = ret[i];
                }
                if (i >= 32 && i <= 33) {
                    phy_id1[i - 32] = ret[i];
                }
                if (i >= 35 && i <= 36) {
                    phy_id2[i - 35] = ret[i];
                }
            }

            byte[] bs = new byte[list.size()];
            for (int i = 0; i < list.size(); i++) {
                bs[i] = list.get(i);
            }
            // Built with the platform default charset from the non-zero bytes only.
            String chipType = new String(bs);
            String macAddress = Hex.toString(mac);
            if (!strEmpty(macAddress)) {
                // Spaces in the hex text become colons and the letters are uppercased. The PHY ids
                // below have their spaces removed instead.
                macAddress = macAddress.toUpperCase().replace(" ", ":");
            }

            String phyId1 = Hex.toString(phy_id1);
            if (!strEmpty(phyId1)) {
                phyId1 = phyId1.toUpperCase().replace(" ", "");
            }

            String phyId2 = Hex.toString(phy_id2);
            if (!strEmpty(phyId2)) {
                phyId2 = phyId2.toUpperCase().replace(" ", "");
            }

            VciLog.e(TAG, "doIpTestInfo:" + chipType + "  " +
                    macAddress + "  " +
                    phyId1 + "  " +
                    phyId2);

            doIpResult.setChipType(chipType)
                    .setMacAddress(macAddress)
                    .setPhyId1(phyId1)
                    .setPhyId2(phyId2);
        }
    }

    /**
     * A reply of 11 or more bytes is judged by byte 9. 0x01 sets loop only, 0x02 sets init only
     * and 0x03 sets both. Any other value still writes both flags as false; a short or null reply
     * writes nothing.
     */
    public static void doIpLoopTest(DoIpResult doIpResult) {
        byte[] ret = VciOperatorHelp.sendRecvFrame(Hex.parse(""), 5000);
        VciLog.e(TAG, "doIpLoopTest:" + (ret == null ? "" : Hex.toString(ret)));
        if (null != ret && ret.length >= 11) {
            boolean init = false, loop = false;
            switch (ret[9]) {
                case 0x01:
                    loop = true;
                    break;

                case 0x02:
                    init = true;
                    break;

                case 0x03:
                    init = true;
                    loop = true;
                    break;

                default:
                    break;
            }
            VciLog.e(TAG, "doIpLoopTest:" + init + "  " +
                    loop);

            doIpResult.setInitFlag(init)
                    .setLoopFlag(loop);
        }
    }

    /**
     * Same scheme as doIpLoopTest but for the pin modes. 0x01 sets mode2, 0x02 sets mode1 and 0x03
     * sets both.
     */
    public static void doIpPinTest(DoIpResult doIpResult) {
        byte[] ret = VciOperatorHelp.sendRecvFrame(Hex.parse(""), 5000);
        VciLog.e(TAG, "doIpPinTest:" + (ret == null ? "" : Hex.toString(ret)));
        if (null != ret && ret.length >= 11) {
            boolean mode1 = false, mode2 = false;
            switch (ret[9]) {
                case 0x01:
                    mode2 = true;
                    break;

                case 0x02:
                    mode1 = true;
                    break;

                case 0x03:
                    mode1 = true;
                    mode2 = true;
                    break;

                default:
                    break;
            }
            VciLog.e(TAG, "doIpPinTest:" + mode1 + "  " +
                    mode2);

            doIpResult.setMode1Flag(mode1)
                    .setMode2Flag(mode2);
        }
    }

    /**
     * Sends the prepared commands in a fixed order, with pauses. It stops early through close13400
     * in two cases: the reply to entry 1 is null or shorter than 7 bytes, or the reply to entry 5
     * or 6 is null, shorter than 5 bytes or has 0x7f at byte 4. After both checks pass, the
     * callback gets status 1. The method then waits up to 60 s for one frame and parses it into
     * doIpResult.
     */
    public static void doIpGetInfo(DoIpResult doIpResult, DoIpGetInfoCallback callback) {
        List<byte[]> list = new ArrayList<>();
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));
        list.add(Hex.parse(""));

        byte[] close = Hex.parse("");

        VciOperatorHelp.sendRecvFrame(list.get(0), 600);

        byte[] ret = VciOperatorHelp.sendRecvFrame(list.get(1), 600);
        if (null == ret || ret.length < 7) {
            close13400();
            return;
        }

        close[7] = (byte) 0xB3;
        close[7] = (byte) 0xDC;
        VciOperatorHelp.sendRecvFrame(packSendData(close, 28, (byte) 0x18), 600);

        VciOperatorHelp.sendRecvFrame(list.get(2), 600);
        VciOperatorHelp.sendRecvFrame(list.get(3), 600);

        LinkCommon.threadSleep(2000); // wait
        VciOperatorHelp.sendRecvFrame(list.get(4), 600);
        LinkCommon.threadSleep(1500); // wait
        ret = VciOperatorHelp.sendRecvFrame(list.get(5), 7000);
        // 0x7f 为否定响应
        if (null == ret || ret.length < 5 || ret[4] == 0x7f) {
            close13400();
            return;
        }
        LinkCommon.threadSleep(50);
        ret = VciOperatorHelp.sendRecvFrame(list.get(6), 4000);
        if (null == ret || ret.length < 5 || ret[4] == 0x7f) {
            close13400();
            return;
        }
        // The callback is optional; a null callback skips the notice but not the wait that
        // follows.
        if (null != callback) {
            callback.doIpGetInfoCallback(1);
        }

        // The do-while(false) lets a short reply break out before parsing while still reaching
        // close13400.
        do {
            // A null command with a 60000 ms timeout waits for the next incoming frame.
            ret = VciOperatorHelp.sendRecvFrame(null, 60000);
            // 44 bytes are needed because the gid copy reads up to byte 43.
            if (null == ret || ret.length < 44) {
                VciLog.d("VciOperatorHelp", "");
                break;
            } else {
                String vin, addr, eid, gid;
                // 17 bytes (13+1+3) from offset 13 cover bytes 13 to 29. That ends just before the
                // addr field at 30.
                byte[] vinByte = new byte[13 + 1 + 3];
                System.arraycopy(ret, 13, vinByte, 0, vinByte.length);
                vin = new String(vinByte);
                String errVin = "";
                if (errVin.replace(" ", "").equals(Hex.toString(ret).toUpperCase().replace(" ", ""))) {
                    vin = errVin;
                }
                VciLog.d("VciOperatorHelp", "".concat(vin));

                byte[] addrByte = new byte[2];
                System.arraycopy(ret, 30, addrByte, 0, addrByte.length);
                addr = Hex.toString(addrByte).replace(" ", "");
                VciLog.d("VciOperatorHelp", "addr:" + addr);

                byte[] eidByte = new byte[6];
                System.arraycopy(ret, 32, eidByte, 0, eidByte.length);
                eid = Hex.toString(eidByte).replace(" ", "");
                VciLog.d("VciOperatorHelp", "" + eid);

                byte[] gidByte = new byte[6];
                System.arraycopy(ret, 38, gidByte, 0, gidByte.length);
                gid = Hex.toString(gidByte).replace(" ", "");
                VciLog.d("VciOperatorHelp", "" + gid);

                doIpResult.setVin(vin)
                        .setAddr(addr)
                        .setEid(eid)
                        .setGid(gid);
            }
        } while (false);

        // Reached on the success path and after a short final reply alike. The early exits above
        // call it themselves.
        close13400();
    }

    private static byte[] sendCheckRecvFrame(byte[] cmd, int timeout) {
        // A null command gives length 0 for the Hex.GenCRC call before sending.
        int len = cmd == null ? 0 : cmd.length;
        Hex.GenCRC(cmd, len);
        return VciOperatorHelp.sendRecvFrame(cmd, timeout);
    }

    /**
     * Builds a frame of len+6 bytes. It has two 0xA5 header bytes, a 0 and len+1 as length bytes,
     * and ID at index 4. origin is copied from index 5, then Hex.GenCRC runs over the whole
     * buffer. For example, len 28 gives a 34-byte frame with byte 3 = 29. origin may be at most
     * len+1 bytes long, or the copy throws.
     */
    private static byte[] packSendData(byte[] origin, int len, byte ID) {
        byte[] cmd = new byte[len + 6];
        System.arraycopy(origin, 0, cmd, 5, origin.length);
        cmd[0] = (byte) 0xA5;
        cmd[1] = (byte) 0xA5;
        cmd[2] = 0;
        cmd[3] = (byte) (len + 1);
        cmd[4] = ID;
        Hex.GenCRC(cmd, cmd.length);
        return cmd;
    }

    /**
     * Sends five frames with a 200 ms timeout each and logs each reply or "null". Replies do not
     * change the outcome, so every frame is sent.
     */
    public static void close13400() {
        VciLog.d("VciOperatorHelp", "close13400");
        List<byte[]> list = new ArrayList<>();
        list.add(new byte[]{});
        list.add(new byte[]{});
        list.add(new byte[]{});
        list.add(new byte[]{});
        list.add(new byte[]{});

        for (byte[] cmd : list) {
            byte[] ret = VciOperatorHelp.sendRecvFrame(cmd, 200);
            VciLog.e(TAG, "close13400:" + (ret == null ? "null" : Hex.toString(ret)));
        }
    }

    /**
     * doIpGetInfo calls this with status 1 once the setup exchanges succeed, just before the 60 s
     * wait for the info frame.
     */
    public interface DoIpGetInfoCallback {
        void doIpGetInfoCallback(int status);
    }

}
