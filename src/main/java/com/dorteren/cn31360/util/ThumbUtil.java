/*
 * Scales local images down by a power of two and can rewrite them as JPEG. getimage and compress
 * both go through decode, which first reads only the image bounds, then picks the sample size that
 * brings the longer side within the limit, then decodes with it. compress writes the decoded
 * bitmap to the chosen path and returns that path, or null when decoding or writing fails.
 */
package com.dorteren.cn31360.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地图片缩小与压缩
 */
public class ThumbUtil {

    private static final int THUMB_SIZE = 480;
    private static final int COMPRESS_SIZE = 1280;
    private static final int QUALITY = 80;

    /**
     * 读取缩小后的图片（长边不超过 480）
     */
    public static Bitmap getimage(String srcPath) {
        return decode(srcPath, THUMB_SIZE);
    }

    /**
     * 将 srcPath 缩小（长边不超过 1280）后按 JPEG 写入 destPath（为 null 时覆盖原文件），返回写入的路径，失败返回 null
     */
    public static String compress(String srcPath, Context context, String destPath) {
        Bitmap bm = decode(srcPath, COMPRESS_SIZE);
        if (bm == null) {
            return null;
        }
        // With a null destPath the source itself is overwritten; this is possible because the
        // bitmap was fully decoded before the file is opened and truncated.
        String path = destPath == null ? srcPath : destPath;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bm.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        // Doubles until the longer side fits, e.g. 4000 px with limit 1280: 4000/2 is 2000, still
        // too big, 4000/4 is 1000, so the sample is 4. A missing or undecodable file leaves
        // outWidth and outHeight at -1, so the sample stays 1 and decodeFile returns null.
        while (longer / sample > maxSize) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
