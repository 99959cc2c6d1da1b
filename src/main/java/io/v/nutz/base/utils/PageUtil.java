/*
 * Any sort word that starts with desc, in any case, maps to desc; null and every other value map
 * to asc.
 */
package io.v.nutz.base.utils;

public class PageUtil {
    /**
     * 页面排序词（ascending/descending/asc/desc）转为 asc/desc
     */
    public static String getOrder(String orderBy) {
        return orderBy != null && orderBy.toLowerCase().startsWith("desc") ? "desc" : "asc";
    }
}
