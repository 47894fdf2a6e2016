package com.dorteren.commpv1.DcnParams;

import dcn.libs.Utils.MD5Util;
import digicloud.DCNEH.DCNEH;

/**
 * Time, encrypted device info (Data) and Hash of the login request, made before any session.
 */
public class AuthParams {
    private final String time;

    public AuthParams() {
        time = String.valueOf(System.currentTimeMillis() + DcnGlobalVar.timeDiff);
    }

    public String getTime() {
        return time;
    }

    public String getEncryptDeviceInfo() {
        // AES key = MD5(key + time)
        return DCNEH.getAESEncryptStr(DcnGlobalVar.androidId + "," + DcnGlobalVar.appId, DcnGlobalVar.key + time);
    }

    public String getHash() {
        return MD5Util.createMD5(DcnGlobalVar.appId + time + getEncryptDeviceInfo() + DcnGlobalVar.key);
    }
}
