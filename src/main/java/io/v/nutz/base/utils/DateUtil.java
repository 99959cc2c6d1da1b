/*
 * Formats a date with the given pattern by delegating to Hutool's DateUtil.
 */
package io.v.nutz.base.utils;

import java.util.Date;

public class DateUtil {
    public static String format(Date date, String pattern) {
        return cn.hutool.core.date.DateUtil.format(date, pattern);
    }
}
