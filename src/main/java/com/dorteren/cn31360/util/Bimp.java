package com.dorteren.cn31360.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布动态时已选图片的共享状态
 */
public class Bimp {

    // 已选图片的本地路径
    public static List<String> drr = new ArrayList<String>();

    // 拍照后是否打开发布页
    public static boolean act_bool = true;
}
