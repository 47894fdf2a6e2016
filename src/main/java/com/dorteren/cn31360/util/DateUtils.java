package com.dorteren.cn31360.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 按指定格式返回当前时间
     */
    public static String currentDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
