/*
 * Pairs a file URL with a file name for one photo; both are Strings and stay null until set.
 */
package com.dorteren.cn31360.model;

public class PhotoList {

    private String cFileUrl;
    private String cFileName;

    public String getcFileUrl() {
        return cFileUrl;
    }

    public void setcFileUrl(String cFileUrl) {
        this.cFileUrl = cFileUrl;
    }

    public String getcFileName() {
        return cFileName;
    }

    public void setcFileName(String cFileName) {
        this.cFileName = cFileName;
    }
}
