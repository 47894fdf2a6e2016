/*
 * Holds process-wide signing state that the app sets through the public setters and that
 * AuthParams and RequestParams read when they build a request. A value read before its setter runs
 * is null or 0.
 */
package com.dorteren.commpv1.DcnParams;

/**
 * Signing inputs shared by RequestParams and AuthParams.
 */
public class DcnGlobalVar {
    static String androidId;
    static int appId;
    static String key;
    static int session;
    // server time minus local time, in ms
    static long timeDiff;

    public static void setAndroidId(String androidId) {
        DcnGlobalVar.androidId = androidId;
    }

    public static void setAppId(int appId) {
        DcnGlobalVar.appId = appId;
    }

    public static void setKey(String key) {
        DcnGlobalVar.key = key;
    }

    public static void setSession(int session) {
        DcnGlobalVar.session = session;
    }

    public static void setTimeDiff(long timeDiff) {
        DcnGlobalVar.timeDiff = timeDiff;
    }
}
