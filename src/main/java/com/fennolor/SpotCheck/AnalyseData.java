/*
 * Decodes framed packets from a shared receive buffer and turns them into callbacks on an
 * ISpotCheckCallBack for a spot-check device's modules: blood pressure, SpO2, temperature, ECG,
 * glucose, uric acid, cholesterol, firmware and device queries. The thread loop in run polls
 * Receive.originalData and calls analyse, which first lets checkWifi take a bare 5-byte wifi
 * status frame, then asks the Verifier how many complete packets sit at the head. Each packet is
 * consumed in place: two header bytes, token, length, type, payload, one closing byte. Result
 * callbacks pass through filterCallBackCnt, which drops repeats of the same kind within three
 * seconds, and getGrade ranks blood pressure results.
 */
package com.fennolor.SpotCheck;

import android.util.Log;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseProtocol;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ianalyse;
import com.fennolor.base.Receive;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 协议解析
 */
public class AnalyseData extends BaseThread implements Ianalyse {
    private static final String TAG = "sdk";
    /**
     * Tokens are compared after the buffer's signed byte is widened to int, so (byte) 0xff is -1
     * and still matches the token read from the buffer.
     */
    private static final byte TOKEN_QUERY = (byte) 0xff;       //查询
    private static final byte TOKEN_SHUTDOWN = (byte) 0xd0;    //关机

    /**
     * 血压token
     */
    private final static byte TOKEN_PB_MEASURE = (byte) 0x40;       //测量
    private final static byte TOKEN_PB_MEASURE_VALUE = (byte) 0x42;  //测量实时数据
    private final static byte TOKEN_PB_VALUE = (byte) 0x43;        //测量值

    /**
     * 血氧token
     */
    private static final byte TOKEN_SPO2_WAVE = (byte) 0x52;       //血氧波形
    private static final byte TOKEN_SPO2_PARA = (byte) 0x53;       //血氧参数

    /**
     * 体温token
     */
    private final static byte TOKEN_TEMP_START = (byte) 0x70;      //体温测量
    private final static byte TOKEN_TEMP_OVER = (byte) 0x72;       //体温测量结果

    /**
     * 心电
     */
    private final static byte TOKEN_ECG_QUERY = (byte) 0x31;       //设备信息查询
    private final static byte TOKEN_ECG_MEASURE = (byte) 0x30;     //ECG测量

    /**
     * These two tokens carry the live ECG stream and the end-of-measurement summary; both payloads
     * are read in full by analyse.
     */
    private final static byte TOKEN_ECG_DATA = (byte) 0x32;        // 心电实时数据帧
    private final static byte TOKEN_ECG_OVER = (byte) 0x33;        // 心电测量结束帧

    private final static byte TOKEN_ECG_GAIN = (byte) 0x34;       // ECG 增益

    /**
     * 血糖token
     */
    private static final byte TOKEN_GLU = (byte) 0x73;            //血糖
    /**
     * A firmware frame with a length of 3 or less has only the command byte read; longer frames
     * carry the chip and version data.
     */
    private static final byte TOKEN_FIRMWARE = (byte) 0xf0;       //固件版本及升级管理

    /**
     * Receives every decoded value; it is set once in the constructor and is not null-checked
     * before use.
     */
    private ISpotCheckCallBack callBack;
    /**
     * Static, so the last device name decoded by any instance is shared; it is set by the
     * query-name reply and reset to null when run ends.
     */
    public static String devName;

    /**
     * Counts how many complete packets are at the head of the buffer; analyse decodes only that
     * many per call.
     */
    private BaseProtocol verifier;

    /**
     * Only the callback is supplied; the verifier is always a new Verifier, and the wifi listener
     * is attached later through addWifiListener.
     */
    public AnalyseData(ISpotCheckCallBack callBack) {
        this.callBack = callBack;
        this.verifier = new Verifier();
    }


    @Override
    public void run() {
        super.run();
        try {
            while (!stop) {
                // analyse runs while holding this object's monitor, the same monitor that wait()
                // releases while paused and that the synchronized filterCallBackCnt takes again on
                // re-entry.
                synchronized (this) {
                    if (pause == true) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The 50 ms sleep sets the polling rate when the buffer is empty; any bytes
                    // present trigger a decode pass, even when they do not yet form a complete
                    // packet.
                    if (Receive.originalData.size() > 0) {
                        analyse();
                    } else {
                        sleep(50);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the shared name after the loop ends means a stopped reader no longer reports a
        // device name.
        devName = null;
    }

    @Override
    public void analyse() throws Exception {
        // Runs before packet counting so that a lone 5-byte wifi frame is removed rather than
        // handed to the verifier as a normal packet.
        checkWifi(Receive.originalData);
        // If this is zero, nothing is removed and the buffer is left to fill until the next pass.
        int cnt = verifier.checkIntactCnt(Receive.originalData);      //获得包的个数
        int token = 0;//包的kind
        int len = 0;// token后面字节个数
        int type = 0;//功能位
        int sb = 0;
        try {
            for (int i = 0; i < cnt; i++) {

                // Logging must come before the removals, because it reads the length at index 3 of
                // the packet still at the head.
                receiveLog();
                // A frame is 2 header bytes, token, length, then length more bytes (type, payload,
                // closing byte), so the payload holds length minus 2 bytes. For example, length 5
                // means 3 payload bytes.
                Receive.originalData.remove(0);
                Receive.originalData.remove(0);
                token = Receive.originalData.remove(0);
                len = Receive.originalData.remove(0);
                type = Receive.originalData.remove(0);
                // Every case must remove exactly its payload bytes. The closing byte is then
                // removed after the switch, so a case that reads too few or too many bytes shifts
                // every later packet in the buffer.
                switch (token) {

                    /**
                     * 查询
                     */
                    case TOKEN_QUERY:
                        switch (type) {
                            /**
                             * 设备名称
                             */
                            case 0x01:

                                // The name fills the whole payload; max(…, 0) keeps a length below
                                // 2 from making a negative array size.
                                int nameLen = Math.max(len - 2, 0);
                                byte[] nameByte = new byte[nameLen];
                                for (int j = 0; j < nameLen; j++) {
                                    nameByte[j] = Receive.originalData.remove(0);
                                }
                                // Decoded with the platform default charset; the static field is
                                // assigned through this.
                                this.devName = new String(nameByte);
                                callBack.OnGetDeviceName(devName);
                                break;
                            /**
                             * 获取设备版本号
                             */
                            case 0x02:
                                //获取软件版本号
                                int verSoft = Receive.originalData
                                        .remove(0);
                                int SA = BYTEO.getH4((byte) verSoft);            //软件版本号高4位
                                int SI = BYTEO.getL4((byte) verSoft);            //软件版本号低4位
                                String SV = SA + "." + SI;

                                // 硬件版本号
                                int verHard = Receive.originalData
                                        .remove(0);
                                int HA = BYTEO.getH4((byte) verHard);            //硬件版本号高4位
                                int HI = BYTEO.getL4((byte) verHard);            //硬件版本号低4位
                                String HV = HA + "." + HI;

                                //功能
                                int func = Receive.originalData
                                        .remove(0);
                                // The function byte packs two fields: bits 4–5 go to sb and bits
                                // 0–2 to func. For example, 0x35 gives sb 3 and func 5. The
                                // unsigned shift and the mask give the same bits even when the
                                // byte was sign-extended.
                                sb = (func >>> 4) & (0x3);
                                func = func & 0x07;
                                callBack.OnGetDeviceVer(HV, SV, func, sb);
                                break;
                            case 0x03:
                                SpotSendCMDThread.SendDateAndTime();
                                break;
                            case 0x04:
                                //软件版本号
                                verSoft = Receive.originalData
                                        .remove(0);
                                SA = BYTEO.getH4((byte) verSoft);//软件版本号高4位
                                SI = BYTEO.getL4((byte) verSoft);//软件版本号低4位
                                int verSoft2 = Receive.originalData
                                        .remove(0);
                                int SA2 = BYTEO.getH4((byte) verSoft2);//软件版本号高4位
                                int SI2 = BYTEO.getL4((byte) verSoft2);//软件版本号低4位
                                // This reply has a second software byte, so the software version
                                // has four parts while hardware keeps two. Both pass through the
                                // same OnGetDeviceVer callback as the 0x02 reply.
                                SV = SA + "." + SI + "." + SA2 + "." + SI2;

                                // 硬件版本号
                                verHard = Receive.originalData
                                        .remove(0);
                                HA = BYTEO.getH4((byte) verHard);//硬件版本号高4位
                                HI = BYTEO.getL4((byte) verHard);//硬件版本号低4位
                                HV = HA + "." + HI;

                                //功能
                                func = Receive.originalData
                                        .remove(0);
                                sb = (func >>> 4) & (0x3);
                                func = func & 0x07;
                                callBack.OnGetDeviceVer(HV, SV, func, sb);
                                break;
                            /**
                             * 获取用户编号
                             */
                            case 0x10:
                                int cuserID_L = Receive.originalData
                                        .remove(0) & 0xFF;
                                int cuserID_H = Receive.originalData.remove(0) & 0xFF;
                                // The user number is little-endian: low byte first. Bytes 0x2C
                                // 0x01 give 0x012C, which is 300.
                                int cID = (cuserID_H << 8) + cuserID_L;
                                String nstrCuserID = String.valueOf(cID);
                                // Pads to at least three digits: 5 becomes "005", 42 becomes
                                // "042", 300 stays "300".
                                if (cID < 10) {
                                    nstrCuserID = "00" + cID;
                                } else if (cID > 9 && cID < 100) {
                                    nstrCuserID = "0" + cID;

                                }
                                callBack.onCustomUserId(nstrCuserID);
                                break;
                            default:

                                break;
                        }
                        break;
                    case TOKEN_FIRMWARE:
                        byte iapCmd = Receive.originalData
                                .remove(0);
                        // Only frames longer than 3 can hold the four version bytes. The high
                        // nibble of the command byte must also be zero (the normal state) before
                        // any version is read.
                        if (len > 0x03) {
                            int iapStatus = iapCmd & 0xF0;
                            if (iapStatus == 0x00) { // 正常状态下返回

                                int appVer_hard = 0;
                                int appVer_soft = 0;
                                // 读取硬件版本
                                byte appVer_H = Receive.originalData
                                        .remove(0);
                                byte appVer_L = Receive.originalData
                                        .remove(0);
                                // Each nibble is one decimal digit weighted 1000, 100, 10 and 1,
                                // so two version bytes become a four-digit number.
                                appVer_hard = BYTEO.getH4(appVer_H) * 1000
                                        + BYTEO.getL4(appVer_H) * 100;
                                appVer_hard += BYTEO.getH4(appVer_L) * 10
                                        + BYTEO.getL4(appVer_L);


                                //读取软件版本
                                appVer_H = Receive.originalData
                                        .remove(0);
                                appVer_L = Receive.originalData
                                        .remove(0);
                                appVer_soft = BYTEO.getH4(appVer_H) * 1000
                                        + BYTEO.getL4(appVer_H) * 100;
                                appVer_soft += BYTEO.getH4(appVer_L) * 10
                                        + BYTEO.getL4(appVer_L);


                                // The low nibble of the same command byte whose high nibble was
                                // tested above identifies the chip.
                                byte chip = (byte) (iapCmd & 0x0F);
                                callBack.onIAP_version(appVer_hard, appVer_soft, chip);
                            }
                        }
                        break;

                    //心电token
                    case TOKEN_ECG_QUERY:
                        if (type == 0x01) {  //查询
                            // The length tells the two reply forms apart: 4 carries software and
                            // hardware version bytes, and 5 carries a state byte followed by two
                            // version bytes.
                            if (len == 0x04) {
                                //包长度为4，返回查询结果

                                int vsft = Receive.originalData.remove(0);
                                int SA = BYTEO.getH4((byte) vsft);//软件版本高4位
                                int SI = BYTEO.getL4((byte) vsft);//软件版本低4位
                                int vhard = Receive.originalData.remove(0);
                                int HA = BYTEO.getH4((byte) vhard);//硬件版本高4位
                                int HI = BYTEO.getL4((byte) vhard);//硬件版本低4位
                                callBack.OnGetECGVer(HA + "." + HI, SA + "." + SI);
                            } else if (len == 0x05) {
                                //包长度为5，返回设备状态信息
                                int bState = Receive.originalData
                                        .remove(0) & 0xFF;

                                // Bit 7 of the state byte is the measuring flag. When it is set,
                                // stored waveform data is cleared before the start state and
                                // action 1 are reported.
                                int app = (bState & 0x80) >>> 7;
                                if (app == 0) {
                                    StatusMsg.ECG_MEAUSESTATE = 8198;   //测量结束
                                    callBack.OnGetECGAction(0);
                                } else if (app == 1) {
                                    //正在测量
                                    StatusMsg.cleanECGWAVE();
                                    StatusMsg.ECG_MEAUSESTATE = 8193;   //测量开始
                                    callBack.OnGetECGAction(1);
                                }
                                // Bit 6 selects the channel, stored as ECG_DEVICE_STATUS: 1 when
                                // set, 2 when clear.
                                app = (bState & 0x40) >>> 6;
                                if (app == 0) {
                                    //脉率信道
                                    StatusMsg.ECG_DEVICE_STATUS = 2;
                                } else if (app == 1) {
                                    //模拟输出信道
                                    StatusMsg.ECG_DEVICE_STATUS = 1;
                                }


                                //获得ECG版本号
                                int vsft = Receive.originalData.remove(0) & 0xFF;
                                int vhard = Receive.originalData.remove(0) & 0xFF;
                                // Here the version bytes are read as two decimal digits through
                                // their hex text. 0x21 becomes "21", giving 2 and 1, and a single
                                // digit is zero-padded first, so 0x05 gives 0 and 5. A hex letter
                                // digit makes Integer.valueOf throw, which ends the current packet
                                // loop in the catch below.
                                String strHex = Integer.toHexString(vsft);

                                String strSW = Integer.toHexString(vhard);
                                if (strHex.length() == 1)
                                    strHex = "0" + strHex;
                                if (strSW.length() == 1)
                                    strSW = "0" + strSW;
                                int HA = Integer.valueOf(strHex.substring(0, 1));
                                int HI = Integer.valueOf(strHex.substring(1, 2));
                                int SA = Integer.valueOf(strSW.substring(0, 1));
                                int SI = Integer.valueOf(strSW.substring(1, 2));
                                callBack.OnGetECGVer(HA + "." + HI, SA + "." + SI);
                            }
                        } else if (type == 0x02) {//设备状态
                            // Same state-byte decoding as the 5-length query reply, but without
                            // version bytes after it.
                            int bState = Receive.originalData
                                    .remove(0) & 0xFF;

                            int app = (bState & 0x80) >>> 7;
                            if (app == 0) {
                                StatusMsg.ECG_MEAUSESTATE = 8198;   //测量结束
                                callBack.OnGetECGAction(0);
                            } else if (app == 1) {
                                //正在测量
                                StatusMsg.cleanECGWAVE();
                                StatusMsg.ECG_MEAUSESTATE = 8193;   //测量开始
                                callBack.OnGetECGAction(1);
                            }
                            app = (bState & 0x40) >>> 6;
                            if (app == 0) {
                                StatusMsg.ECG_DEVICE_STATUS = 2;
                            } else if (app == 1) {
                                StatusMsg.ECG_DEVICE_STATUS = 1;
                            }
                        }
                        break;
                    case TOKEN_ECG_GAIN:
                        // The gain is a big-endian 16-bit value followed by a unit count byte. For
                        // example, 0x01 0x90 gives 400.
                        int nHex = Receive.originalData.remove(0) & 0xff;
                        nHex = nHex << 8;
                        nHex += Receive.originalData.remove(0) & 0xff;

                        int nUnitCount = Receive.originalData.remove(0) & 0xff;
                        callBack.onGetECGGain(nHex, nUnitCount);
                        break;
                    case TOKEN_ECG_MEASURE:
                        //ECG测量
                        if (type == 0x01) {   //开始测量
                            // Clearing the stored waveform at a start receipt keeps samples from
                            // an earlier run out of the new one. A stop receipt reports action 2,
                            // while a state byte reporting no measurement gives 0.
                            StatusMsg.cleanECGWAVE();
                            StatusMsg.ECG_MEAUSESTATE = 8193;   //测量开始
                            callBack.OnGetECGAction(1);

                        } else if (type == 0x02) {//停止测量
                            StatusMsg.ECG_MEAUSESTATE = 8198;   //测量结束
                            callBack.OnGetECGAction(2);

                        }
                        break;
                    case TOKEN_ECG_DATA: //实时数据帧
                        StatusMsg.ECG_MEAUSESTATE = 8194;   //实时数据
                        //创建ECGData对象
                        BaseDate.ECGData data = new BaseDate.ECGData();
                        data.frameNum = Receive.originalData.remove(0) & 0xff;
                        int ecgMax = 0;
                        // Between the frame number and the two trailing bytes (heart rate and
                        // pace), the payload holds 2-byte samples. With length 13: (13−5)/2 = 4
                        // samples = 8 bytes, and 1 + 8 + 2 = 11, which is length minus 2.
                        for (int j = 0; j < (len - 5) / 2; j++) {
                            BaseDate.Wave w = new BaseDate.Wave();
                            int hData = Receive.originalData.remove(0) & 0xff;
                            int lData = Receive.originalData.remove(0) & 0xff;

                            // Bit 7 of the high byte selects the sample width. When it is clear,
                            // the sample is just the low byte and ecgMax is 255. When it is set,
                            // the low nibble of the high byte is added on top, and ecgMax is 4095.
                            // For example, 0x85 0x10 gives 0x510, which is 1296. Bit 6 is the flag
                            // in both forms. ecgMax ends up reflecting the last sample in the
                            // frame.
                            if ((hData & 0x80) == 0) {
                                w.flag = (hData & 0x40) >>> 6;
                                w.data = lData;
                                ecgMax = 255;
                            } else if ((hData & 0x80) == 0x80) {
                                w.flag = (hData & 0x40) >>> 6;
                                hData = hData & 0x0f;
                                w.data = (hData << 8) + lData;
                                ecgMax = 4095;
                            }
                            data.data.add(w);
                        }
                        int nHR = Receive.originalData.remove(0) & 0xff;


                        // Only bit 7 of the last byte is used. The callback receives true when
                        // that bit is clear.
                        int nPaceStatus = (Receive.originalData.remove(0) & 0x80) >>> 7;
                        callBack.OnGetECGRealTime(data,nHR, nPaceStatus == 0, ecgMax);
                        break;
                    case TOKEN_ECG_OVER: //心电测量结束帧
                        StatusMsg.ECG_MEAUSESTATE = 8198;   //测量结束
                        // Three payload bytes are consumed to keep the buffer aligned; the score
                        // and the third byte are passed on as the result.
                        int nScore = Receive.originalData.remove(0) & 0xff;
                        int nK = Receive.originalData.remove(0);
                        int nHRResult = Receive.originalData.remove(0) & 0xff;
                        callBack.OnGetECGResult(nScore, nHRResult);
                        break;
                    //血糖
                    case TOKEN_GLU:
                        // Only a length-5 query reply is decoded. Its first byte packs the result
                        // code (bits 4–5) and the unit (bit 0), followed by a high and a low value
                        // byte.
                        if (len == 5 && type == 0x01) {//查询
                            int nP = Receive.originalData
                                    .remove(0) & 0xFF;
                            int gluinit = (nP & 0x30) >>> 4;//血糖初始化结果
                            int gluMode = nP & 0x01; //血糖输出模式
                            int nResult_H = Receive.originalData.remove(0) & 0xFF;
                            int nResult_L = Receive.originalData.remove(0) & 0xFF;
                            if (gluinit == 0x00)
                            {
                                if (gluMode == 0x00) {//血糖 单位 mmol/L
                                    // In mmol/L mode each byte is read as two decimal digits
                                    // through its hex text. For example, 0x00 0x56 gives 0 × 100 +
                                    // 56 = 56, which becomes 5.6 after dividing by 10.
                                    int gluresult_H = Integer.valueOf(Integer.toHexString(nResult_H));
                                    int gluresult_L = Integer.valueOf(Integer.toHexString(nResult_L));
                                    float glu = (gluresult_H * 100 + gluresult_L) / 10.0f;

                                    // The three-second filter is consulted only when a reading is
                                    // about to be reported. Every consultation moves the glucose
                                    // timestamp forward.
                                    boolean flag = filterCallBackCnt(glu_type);
                                    if (flag) {
                                        callBack.OnGetGlu(glu, 0, gluMode);
                                    }
                                } else if (gluMode == 0x01) {//血糖 单位 mg/dl
                                    // In mg/dl mode the two bytes form a plain big-endian integer.
                                    // For example, 0x00 0x78 gives 120.
                                    float glu = (nResult_H << 8) + nResult_L;

                                    boolean flag = filterCallBackCnt(glu_type);
                                    if (flag) {
                                        callBack.OnGetGlu(glu, 0, gluMode);
                                    }
                                }
                            } else if (gluinit == 0x01) {
                                // Result codes 1 and 2 report a zero value with that code as the
                                // status.
                                if (filterCallBackCnt(glu_type)) {
                                    callBack.OnGetGlu(0, 1, gluMode);
                                }
                            } else if (gluinit == 0x02) {
                                if (filterCallBackCnt(glu_type)) {
                                    callBack.OnGetGlu(0, 2, gluMode);
                                }
                            }
                        }
                        break;
                    case (byte) 0xE0: //血糖测量
                        // Type 1 carries the action code in its payload byte. Type 2 reports
                        // action 2, and when the length is 3 it also carries a device type byte.
                        if (type == 0x01) {
                            callBack.OnGetGLUAction(Receive.originalData.remove(0) & 0xFF);
                        } else if (type == 0x02) {
                            callBack.OnGetGLUAction(2);
                            if (len == 3) {
                                int gluType = Receive.originalData.remove(0);
                                callBack.OnGetGLU_DeviceType(gluType);
                            }
                        }
                        break;
                    case (byte) 0xE1: { //血糖模块状态
                        int gluStatus = (Receive.originalData.remove(0)) & 0xFF;
                        int gluSV = (Receive.originalData.remove(0)) & 0xFF;
                        int gluHV = (Receive.originalData.remove(0)) & 0xFF;

                        // Each version byte is read as two decimal digits through its hex text,
                        // divided by 10, turned into text and split at the dot. 0x12 gives "1.2",
                        // so major 1 and minor 2; 0x05 gives "0.5". The hardware pair is passed
                        // before the software pair.
                        String strGluSV = Integer.valueOf(Integer.toHexString(gluSV)) / 10.0f + "";
                        String strGluHV = Integer.valueOf(Integer.toHexString(gluHV)) / 10.0f + "";
                        callBack.OnGetGluStatus(gluStatus,
                                Integer.valueOf(strGluHV.substring(0, strGluHV.length() / 2)),
                                Integer.valueOf(strGluHV.substring(strGluHV.length() / 2 + 1, strGluHV.length())),
                                Integer.valueOf(strGluSV.substring(0, strGluSV.length() / 2)),
                                Integer.valueOf(strGluSV.substring(strGluSV.length() / 2 + 1, strGluSV.length())));
                        break;
                    }
                    case (byte) 0xE2: //血糖、尿酸、总胆固醇结果
                        // The type selects the analyte: 1 is glucose, decoded exactly as in the
                        // 0x73 reply; 2 is uric acid; 3 is total cholesterol. Each needs length 5.
                        if (len == 5 && type == 0x01) { //血糖
                            int gluP = (Receive.originalData.remove(0)) & 0xFF;
                            int gluResult = (gluP & 0x30) >>> 4;
                            int gluUnit = gluP & 0x01;
                            int gluH = (Receive.originalData.remove(0)) & 0xFF;
                            int gluL = (Receive.originalData.remove(0)) & 0xFF;
                            if (gluResult == 0x00) {
                                if (gluUnit == 0x00) { //mmol/L
                                    int gluDecH = Integer.valueOf(Integer.toHexString(gluH));
                                    int gluDecL = Integer.valueOf(Integer.toHexString(gluL));
                                    float glu = (gluDecH * 100 + gluDecL) / 10.0f;
                                    if (filterCallBackCnt(glu_type)) {
                                        callBack.OnGetGlu(glu, 0, gluUnit);
                                    }
                                } else if (gluUnit == 0x01) { //mg/dl
                                    float glu = (gluH << 8) + gluL;
                                    if (filterCallBackCnt(glu_type)) {
                                        callBack.OnGetGlu(glu, 0, gluUnit);
                                    }
                                }
                            } else if (gluResult == 0x01) {
                                if (filterCallBackCnt(glu_type)) {
                                    callBack.OnGetGlu(0, 1, gluUnit);
                                }
                            } else if (gluResult == 0x02) {
                                if (filterCallBackCnt(glu_type)) {
                                    callBack.OnGetGlu(0, 2, gluUnit);
                                }
                            }
                        } else if (len == 5 && type == 0x02) { //尿酸
                            // For uric acid and cholesterol the first payload byte is skipped, and
                            // the value is a big-endian 16-bit number.
                            Receive.originalData.remove(0);
                            int uaH = (Receive.originalData.remove(0)) & 0xFF;
                            int uaL = (Receive.originalData.remove(0)) & 0xFF;
                            // Uric acid is sent in tenths: 0x01 0x2C is 300, reported as 30.0.
                            float ua = (uaH << 8) + uaL;
                            if (filterCallBackCnt(ua_type)) {
                                callBack.OnGetUA(ua / 10.0f, 1);
                            }
                        } else if (len == 5 && type == 0x03) { //总胆固醇
                            Receive.originalData.remove(0);
                            int cholH = (Receive.originalData.remove(0)) & 0xFF;
                            int cholL = (Receive.originalData.remove(0)) & 0xFF;
                            int chol = (cholH << 8) + cholL;
                            if (filterCallBackCnt(chol_type)) {
                                callBack.OnGetCHOL(chol, 1);
                            }
                        }
                        break;
                    // These two replies carry their value in the type byte itself and have no
                    // payload to consume.
                    case (byte) 0xE3: //设置血糖设备类型
                        callBack.OnSetGLU_DeviviceType(type);
                        break;
                    case (byte) 0xE4: //获取血糖设备类型
                        callBack.OnGetGLU_DeviceType(type);
                        break;
                    case 0x50: //血氧测量
                        // A length-2 type-2 frame reports action 2. A length-3 frame carries the
                        // action code in its single payload byte.
                        if (len == 2 && type == 0x02) {
                            callBack.OnGetSpO2Action(2);
                        } else if (len == 3) {
                            callBack.OnGetSpO2Action(Receive.originalData.remove(0) & 0xFF);
                        }
                        break;
                    case 0x51: //血氧模块版本
                        if (type == 0x01) {
                            // Marks that the SpO2 version has been read. The three bytes that
                            // follow use the same software, hardware and function layout as the
                            // device query reply.
                            BaseDate.isReadVer = true;
                            int spo2VerSoft = Receive.originalData.remove(0);
                            int spo2SA = BYTEO.getH4((byte) spo2VerSoft);
                            int spo2SI = BYTEO.getL4((byte) spo2VerSoft);
                            String spo2SV = spo2SA + "." + spo2SI;

                            int spo2VerHard = Receive.originalData.remove(0);
                            int spo2HA = BYTEO.getH4((byte) spo2VerHard);
                            int spo2HI = BYTEO.getL4((byte) spo2VerHard);
                            String spo2HV = spo2HA + "." + spo2HI;

                            int spo2Func = Receive.originalData.remove(0);
                            sb = (spo2Func >>> 4) & (0x3);
                            spo2Func = spo2Func & 0x07;
                            callBack.OnGetDeviceVer(spo2HV, spo2SV, spo2Func, sb);
                        }
                        break;
                    case TOKEN_SPO2_WAVE: //波形数据
                        if (type == 0x01) {
                            List<BaseDate.Wave> lwave = new ArrayList<BaseDate.Wave>();
                            for (int j = 0; j < len - 2; j++) {
                                BaseDate.Wave w = new BaseDate.Wave();
                                // The low 7 bits are the sample and bit 7 is the flag. For
                                // example, 0xC5 gives sample 69 with flag 1.
                                int wData = Receive.originalData.remove(0) & 0xff; //波形8位已经包含flag在内
                                w.data = wData & 0x7f;
                                if (wData > 127) {
                                    w.flag = 1;
                                }
                                lwave.add(w);

                            }
                            callBack.OnGetSpO2Wave(lwave);
                        }
                        break;
                    case TOKEN_SPO2_PARA: //血氧饱和度参数
                        int nSpO2 = Receive.originalData.remove(0) & 0xff;
                        int nPR = Receive.originalData.remove(0) & 0xff;
                        // Pulse rate is little-endian across two bytes. For example, 0x48 0x00
                        // gives 72. The PI byte is in tenths, so 15 becomes 1.5.
                        nPR += (Receive.originalData.remove(0) & 0xff) << 8;
                        int nPI = Receive.originalData.remove(0) & 0xff;
                        int nP = Receive.originalData.remove(0) & 0xff;

                        // Bit 1 of the status byte is the status, passed as true when the bit is
                        // clear. Bits 6–7 are the mode, 0 to 3.
                        int nStatus = (nP & 0x02) >>> 1;
                        int nMode = (nP & 0xC0) >>> 6;

                        // Parameter frames with a pulse rate of 600 or more are dropped without a
                        // callback.
                        if (nPR < 600) {
                            callBack.OnGetSpO2Param(nSpO2, nPR, nPI / 10f, nStatus == 0, nMode);
                        }
                        break;
                    case 0x54: { //血氧模块状态
                        int spo2Status = (Receive.originalData.remove(0)) & 0xFF;
                        int spo2SV = (Receive.originalData.remove(0)) & 0xFF;
                        int spo2HV = (Receive.originalData.remove(0)) & 0xFF;

                        String strSpo2SV = Integer.valueOf(Integer.toHexString(spo2SV)) / 10.0f + "";
                        String strSpo2HV = Integer.valueOf(Integer.toHexString(spo2HV)) / 10.0f + "";
                        callBack.OnGetSpO2Status(spo2Status,
                                Integer.valueOf(strSpo2HV.substring(0, strSpo2HV.length() / 2)),
                                Integer.valueOf(strSpo2HV.substring(strSpo2HV.length() / 2 + 1, strSpo2HV.length())),
                                Integer.valueOf(strSpo2SV.substring(0, strSpo2SV.length() / 2)),
                                Integer.valueOf(strSpo2SV.substring(strSpo2SV.length() / 2 + 1, strSpo2SV.length())));
                        break;
                    }
                    case TOKEN_PB_MEASURE: //血压测量回执
                        // Only length-2 receipts are acted on. Type 4 starts zero calibration, and
                        // any other type is forwarded as the action code.
                        if (len == 0x02) {
                            if (type == 0x04) {
                                //零点校准开始
                                callBack.NIBP_StartStaticAdjusting();
                            } else {
                                callBack.OnGetNIBPAction(type);

                            }
                        }
                        break;
                    case 0x41:     //血压模块状态
                        int Pstatus = (Receive.originalData.remove(0)) & 0xFF;   //测量模块状态
                        int PH = (Receive.originalData.remove(0)) & 0xFF;
                        int PL = (Receive.originalData.remove(0)) & 0xFF;

                        // Both version bytes go through the same hex-text, divide-by-10 and
                        // split-at-the-dot decoding as the glucose module status. The second
                        // payload byte becomes the last two callback arguments and the third byte
                        // becomes the middle two.
                        String P = Integer.toHexString(PH);
                        String LV = Integer.toHexString(PL);
                        float t_P = Integer.valueOf(P) / 10.0f;
                        float l_P = Integer.valueOf(LV) / 10.0f;

                        String Present = t_P + "";
                        String toplimit = l_P + "";
                        int preMajor = Integer.valueOf(Present.substring(0, Present.length() / 2));
                        int preMinor = Integer.valueOf(Present.substring(Present.length() / 2 + 1, Present.length()));
                        int topMajor = Integer.valueOf(toplimit.substring(0, toplimit.length() / 2));
                        int topMinor = Integer.valueOf(toplimit.substring(toplimit.length() / 2 + 1, toplimit.length()));

                        callBack.OnGetNIBPStatus(Pstatus, topMajor, topMinor, preMajor, preMinor);
                        break;
                    case TOKEN_PB_MEASURE_VALUE: { //血压实时数据
                        int pHigh = (Receive.originalData.remove(0)) & 0xFF;
                        int pLow = (Receive.originalData.remove(0)) & 0xFF;
                        // The pressure is 12 bits: the low nibble of the first byte above the
                        // second byte. Bit 4 of the first byte is the flag. For example, 0x10 0x78
                        // gives flag 1 and pressure 120.
                        int pressure = (pHigh & 0x0F) << 8;
                        pressure += pLow;
                        int pFlag = (pHigh >>> 4) & 0x01;
                        // Live pressures of 255 or more are not reported.
                        if (pressure < 255) {
                            callBack.OnGetNIBPRealTime(pFlag == 1, pressure);
                        }
                        break;
                    }

                    //血压测量结果
                    case TOKEN_PB_VALUE:
                        // Length 7 carries a full result: the flag and systolic pressure spread
                        // over two bytes, then MAP, diastolic pressure and pulse rate. Length 3
                        // carries a single error byte.
                        if (len == 0x07) {
                            int r = (Receive.originalData.remove(0)) & 0xFF;         //标志位+收缩压高位
                            int r_l = (Receive.originalData.remove(0)) & 0xFF;       //收缩压低位
                            int mark = 0;
                            int SYS = 0;
                            // Bit 7 of the first byte is the mark. The remaining 15 bits form the
                            // systolic pressure together with the next byte, so 0x80 0x78 gives
                            // mark 1 and a systolic pressure of 120.
                            mark = (r >>> 7) & 0x01;
                            SYS = ((r & 0x7F) << 8) + r_l;

                            int MAP = (Receive.originalData.remove(0)) & 0xFF;       //MAP
                            int DIA = Receive.originalData.remove(0) & 0xFF;         //DIA

                            int PR = Receive.originalData.remove(0) & 0xFF;           //脉率
                            // The result is reported only when the systolic pressure is below 255
                            // and the filter allows it. The grade comes from getGrade, and 10 is
                            // passed as the final argument.
                            if (SYS < 255) {
                                if (filterCallBackCnt(nibp_type)) {
                                    callBack.OnGetNIBPResult(mark == 1, PR, MAP, SYS, DIA, getGrade(SYS, DIA), 10);
                                }
                            }
                        } else if (len == 0x03) {

                            int resValue = (Receive.originalData.remove(0)) & 0xFF;
                            // Bit 7 picks which error table is used, and the low 7 bits index into
                            // it. Because the bounds check comes first in the &&, an out-of-range
                            // code never consults the filter or moves its timestamp.
                            int nSuccess = resValue >>> 7;
                            int ned = resValue & 0x7f;
                            System.out.println("错误代码是：" + ned);
                            if (nSuccess == 0)
                            {
                                if (ned < StatusMsg.NIBP_ERROR_0.length && filterCallBackCnt(nibp_type)) {
                                    System.out.println("甲厂血压");
                                    callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_0[ned]);
                                }
                            } else {
                                System.out.println("乙厂血压");
                                if (ned < StatusMsg.NIBP_ERROR_1.length && filterCallBackCnt(nibp_type)) {
                                    callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_1[ned]);
                                }
                            }
                        }
                        break;
                    //体温
                    //测量状态
                    case TOKEN_TEMP_START:     //体温测量的开始与完成
                        // Type 1 carries a status byte that is forwarded as the action. Type 2
                        // reports action 2 and has no payload.
                        if (type == 0x01) {//测量中
                            int tErrorV = (Receive.originalData.remove(0))
                                    & 0xFF;
                            callBack.OnGetTMPAction(tErrorV);

                        } else if (type == 0x02) { //测量结束
                            callBack.OnGetTMPAction(2);
                        }
                        break;
                    case 0x71: { //体温模块状态
                        int tmpStatus = (Receive.originalData.remove(0)) & 0xFF;
                        int tmpSV = (Receive.originalData.remove(0)) & 0xFF;
                        int tmpHV = (Receive.originalData.remove(0)) & 0xFF;

                        String strTmpSV = Integer.valueOf(Integer.toHexString(tmpSV)) / 10.0f + "";
                        String strTmpHV = Integer.valueOf(Integer.toHexString(tmpHV)) / 10.0f + "";
                        callBack.OnGetTmpStatus(tmpStatus,
                                Integer.valueOf(strTmpHV.substring(0, strTmpHV.length() / 2)),
                                Integer.valueOf(strTmpHV.substring(strTmpHV.length() / 2 + 1, strTmpHV.length())),
                                Integer.valueOf(strTmpSV.substring(0, strTmpSV.length() / 2)),
                                Integer.valueOf(strTmpSV.substring(strTmpSV.length() / 2 + 1, strTmpSV.length())));
                        break;
                    }
                    case TOKEN_TEMP_OVER: // 体温测量结果
                        if (len == 0x05) {
                            // The flag byte packs four fields: bit 7 is the measuring state, bits
                            // 5–6 the probe status, and bit 4 the probe-off flag. It is followed
                            // by a high and a low value byte.
                            nP = (Receive.originalData.remove(0)) & 0xFF;
                            int bValue = nP & 0x80;
                            int bMeasureStatus = bValue >>> 7; //测量状态

                            //探头异常
                            int bProbeStatus = (nP & 0x60) >>> 5;

                            //探头是否探到
                            bValue = nP & 0x10;
                            int bProbeoff = bValue >>> 4;

                            // Both value bytes are read whatever bit 4 (probe off) says, and a
                            // reading is reported only when it is clear.
                            int temp_H = Receive.originalData.remove(0) & 0xFF;
                            int temp_L = Receive.originalData.remove(0) & 0xFF;
                            if (bValue == 0) {
                                double t;
                                // This break leaves only the switch, so the closing byte is still
                                // removed after it.
                                if (temp_H > 200) {
                                    break;
                                }
                                // The raw reading is a big-endian count. Counts below 200 report
                                // status 1, counts of 1300 or more report status 2, and both
                                // report a temperature of 0.
                                int temp = (temp_H << 8) + temp_L;
                                if (temp < 200) {
                                    if (filterCallBackCnt(temp_type)) {
                                        callBack.OnGetTmp(bMeasureStatus == 0, bProbeoff == 0, 0.0f, bProbeStatus, 1);
                                    }
                                    break;
                                }
                                if (temp >= 1300) {
                                    if (filterCallBackCnt(temp_type)) {
                                        callBack.OnGetTmp(bMeasureStatus == 0, bProbeoff == 0, 0.0f, bProbeStatus, 2);
                                    }
                                    break;
                                }

                                // Bumping a count that ends in zero by 1 keeps the float from
                                // landing just below the intended tenth. Without it, 610 gives
                                // 36.099998 and floors to 36.0; with it, 611 gives 36.11 and
                                // floors to 36.1.
                                if (temp % 10 == 0) {
                                    temp += 1;
                                }

                                // Celsius is 30 plus the count divided by 100, truncated to one
                                // decimal place. For example, 651 gives 36.51, reported as 36.5.
                                // The accepted range of 200–1299 therefore maps to 32.0–42.9.
                                float c = temp / 100.0f + 30.0f;
                                t = Math.floor(c * 10.0f) / 10.0;

                                if (filterCallBackCnt(temp_type)) {
                                    callBack.OnGetTmp(bMeasureStatus == 0, bProbeoff == 0, (float) t, bProbeStatus, 0);
                                }
                            }
                        } else if (len == 2) {

                            // A length-2 reply has no payload, so a mode of 0, 0 is reported.
                            callBack.onGetTMP_Mode(0, 0);
                        } else if (len == 3) {  //获取体温工作模式状态
                            // The byte's high nibble is the probe position and its low nibble is
                            // the unit. For example, 0x12 gives position 1 and unit 2.
                            int tmpAll = Receive.originalData.remove(0);
                            byte tem_pos = (byte) ((tmpAll >> 4) & 0x0F);
                            byte tem_unit = (byte) (tmpAll & 0x0F);

                            callBack.onGetTMP_Mode(tem_pos, tem_unit);
                        }
                        break;
                    case TOKEN_SHUTDOWN:  // 收到关机指令，立即提醒关机，下位机立即进入关机流程
                        callBack.OnGetPowerOff();
                        break;
                    // Token 0 consumes no payload; only the closing byte is removed after the
                    // switch.
                    case 0x00:
                        break;
                    default:
                        // For an unknown token, the whole payload (length minus 2 bytes) is
                        // discarded so the next packet stays aligned.
                        for (int j = 0; j < len - 2; j++) {
                            Receive.originalData.remove(0);
                        }
                        break;
                }
                // Removes the closing byte that every frame ends with. It runs after every case,
                // including the ones that leave the switch early.
                Receive.originalData.remove(0);
            }
        } catch (Exception e) {
            // Any exception here, such as reading past the end of the buffer or failing to parse a
            // hex digit, ends decoding for this pass. The remaining counted packets stay in the
            // buffer, partly consumed.
            e.printStackTrace();
        }

    }

    /**
     * Maps systolic pressure to a level from 0 to 5. The ranges cover every int, so 139 gives 2
     * and 140 gives 3.
     */
    public static int SYSRank(int sys)
    {
        int level = 0;
        if (sys < 120) {
            level = 0;
        } else if (sys >= 120 && sys < 130) {
            level = 1;
        } else if (sys >= 130 && sys <= 139) {
            level = 2;
        } else if (sys >= 140 && sys <= 159) {
            level = 3;
        } else if (sys >= 160 && sys <= 179) {
            level = 4;
        } else if (sys >= 180) {
            level = 5;
        }
        return level;
    }

    /**
     * Maps the given value to a level from 0 to 5 using diastolic cut-offs of 80, 85, 90, 100 and
     * 110. For example, 84 gives 1 and 85 gives 2.
     */
    public static int DIARank(int sys) {
        int level = 0;
        if (sys < 80) {
            level = 0;
        } else if (sys >= 80 && sys <= 84) {
            level = 1;
        } else if (sys >= 85 && sys <= 89) {
            level = 2;
        } else if (sys >= 90 && sys <= 99) {
            level = 3;
        } else if (sys >= 100 && sys <= 109) {
            level = 4;
        } else if (sys >= 110) {
            level = 5;
        }
        return level;
    }

    /**
     * For example, 135/95 gives a systolic level of 3 and a diastolic level of 4, so the grade is
     * 4. When the levels are equal, the systolic level is returned.
     */
    public static int getGrade(int sys, int dia) //返回收缩压与舒张压等级中较高者(1-6)
    {
        if (getLevelSYS(sys) >= getLevelDIA(dia)) {
            return getLevelSYS(sys);
        } else {
            return getLevelDIA(dia);
        }
    }

    /**
     * This is the same banding as SYSRank, shifted up by one to the 1–6 scale used by getGrade.
     */
    private static int getLevelSYS(int sys) {
        if (sys < 120) {
            return 1;
        } else if (sys >= 120 && sys < 130) {
            return 2;
        } else if (sys >= 130 && sys <= 139) {
            return 3;
        } else if (sys <= 159 && sys >= 140) {
            return 4;
        } else if (sys <= 179 && sys >= 160) {
            return 5;
        } else if (sys >= 180) {
            return 6;
        }
        return 2;
    }

    /**
     * This is the same banding as DIARank, shifted up by one to the 1–6 scale used by getGrade.
     */
    private static int getLevelDIA(int dia) {
        if (dia < 80) {
            return 1;
        } else if (dia >= 80 && dia < 85) {
            return 2;
        } else if (dia >= 85 && dia <= 89) {
            return 3;
        } else if (dia <= 99 && dia >= 90) {
            return 4;
        } else if (dia >= 100 && dia <= 109) {
            return 5;
        } else if (dia >= 110) {
            return 6;
        }
        return 2;
    }

    /**
     * These header values open the wifi status frame. Its fourth byte must be 29.
     */
    private static int WIFI_HEAD1 = 0x3e;
    private static int WIFI_HEAD2 = 0xe3;

    /**
     * The frame is recognised only when the buffer holds exactly 5 bytes, so a wifi frame arriving
     * together with other data is left for normal packet decoding. Without a listener, nothing is
     * checked or removed.
     */
    private void checkWifi(Vector<Byte> buffer) {
        if (mWifiListener == null)
            return;
        if (buffer.size() == 5 && (buffer.get(0) & 0xFF) == WIFI_HEAD1 && (buffer.get(1) & 0xFF) == WIFI_HEAD2 && (buffer.get(3) & 0xFF) == 29) {
            String st = "";
            for (int k = 0; k < 5; k++) {
                st += String.format("%02x", Receive.originalData.get(k)) + " ";
            }
            Log.d(TAG, "wifi receive->" + st);

            // The third byte is the status passed to the listener, after which all five bytes are
            // removed.
            int status = buffer.get(2) & 0xFF;
            mWifiListener.onWifiStatus(status);
            for (int i = 0; i < 5; i++)
                buffer.remove(0);
        }
    }

    private WifiListener mWifiListener;

    /**
     * wifi状态回调
     *
     * @param listener
     */
    public void addWifiListener(WifiListener listener) {
        // Only one listener is kept: a later call replaces it, and passing null turns the wifi
        // check off.
        mWifiListener = listener;
    }

    /**
     * wifi回调接口
     */
    public interface WifiListener {
        void onWifiStatus(int status);
    }


    /**
     * These are compile-time constants so they can serve as case labels in filterCallBackCnt. Each
     * one selects its own timestamp field below.
     */
    private final byte nibp_type = 0;
    private final byte temp_type = 1;
    private final byte ecg_type = 2;
    private final byte glu_type = 3;
    private final byte chol_type = 4;
    private final byte ua_type = 5;
    /**
     * These hold the time of the last filter call for each kind of result, not the time of the
     * last reported result. They start at 0, so the first call for each kind always passes.
     */
    private long preNibpTime = 0;
    private long preTempTime = 0;
    private long preEcgTime = 0;
    private long preGluTime = 0;
    private long preCholTime = 0;
    private long preUaTime = 0;


    /**
     * Returns true when more than 3000 ms have passed since the previous call for the same kind.
     * The timestamp is refreshed even when the call is rejected. For example, calls at 0, 1000,
     * 2500 and 6000 ms return true, false, false, true. A kind that has no case returns false.
     */
    private synchronized boolean filterCallBackCnt(byte type) {
        boolean bFlag = false;
        switch (type) {
            case nibp_type:
                if (System.currentTimeMillis() - preNibpTime > 3 * 1000) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
                preNibpTime = System.currentTimeMillis();
                break;
            case temp_type:
                if (System.currentTimeMillis() - preTempTime > 3 * 1000) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
                preTempTime = System.currentTimeMillis();
                break;
            case ecg_type:
                if (System.currentTimeMillis() - preEcgTime > 3 * 1000) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
                preEcgTime = System.currentTimeMillis();
                break;
            case glu_type:
                if (System.currentTimeMillis() - preGluTime > 3 * 1000) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
                preGluTime = System.currentTimeMillis();
                break;
            case chol_type:
                if (System.currentTimeMillis() - preCholTime > 3 * 1000) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
                preCholTime = System.currentTimeMillis();
                break;
            case ua_type:
                if (System.currentTimeMillis() - preUaTime > 3 * 1000) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
                preUaTime = System.currentTimeMillis();
                break;
        }
        return bFlag;
    }


    /**
     * Logs the full frame at the head of the buffer as hex: 4 bytes plus the length read at index
     * 3. It does nothing unless SpotSendCMDThread.bPrint is set.
     */
    private void receiveLog() {
        if (!SpotSendCMDThread.bPrint)
            return;
        int size = Receive.originalData.get(3) & 0xFF;

        String st = "";
        // If fewer bytes than the frame length are buffered, get throws, and analyse's catch ends
        // the pass.
        for (int k = 0; k < size + 4; k++) {
            st += String.format("%02x", Receive.originalData.get(k)) + " ";
        }
        Log.d(TAG, "receive->" + st);
    }


}
