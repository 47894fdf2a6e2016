package com.dorteren.cn31360.util;

import com.dorteren.cn31360.Global;

import java.io.File;

/**
 * 图片缓存目录，均以 / 结尾
 */
public class ImageUtil {

    // 拍照及临时图片
    public static String IMAGE_PATH = Global.getDataPath() + "image/";
    // 150 缩略图缓存
    public static String IMAGE_PATH_M = Global.getDataPath() + "image/m/";
    // 500 图片缓存
    public static String IMAGE_PATH_H = Global.getDataPath() + "image/h/";
    // 1280 大图缓存
    public static String IMAGE_PATH_X = Global.getDataPath() + "image/x/";

    /**
     * 取当前数据目录下的图片目录并创建
     */
    public static void initPath() {
        IMAGE_PATH = Global.getDataPath() + "image/";
        IMAGE_PATH_M = IMAGE_PATH + "m/";
        IMAGE_PATH_H = IMAGE_PATH + "h/";
        IMAGE_PATH_X = IMAGE_PATH + "x/";
        mkDir(IMAGE_PATH);
        mkDir(IMAGE_PATH_M);
        mkDir(IMAGE_PATH_H);
        mkDir(IMAGE_PATH_X);
    }

    private static void mkDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
