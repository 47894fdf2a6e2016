package com.dorteren.commpv1.DcnParams;

import dcn.libs.Utils.MD5Util;

/**
 * Time and Hash of one signed request; the time is fixed when the object is made.
 */
public class RequestParams {
    private final String time;

    public RequestParams() {
        time = String.valueOf(System.currentTimeMillis() + DcnGlobalVar.timeDiff);
    }

    public String getTime() {
        return time;
    }

    public String getHash() {
        return MD5Util.createMD5(DcnGlobalVar.session + time + DcnGlobalVar.key);
    }
}
