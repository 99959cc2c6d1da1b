/*
 * Reads properties of the current Shiro subject's principal by reflection and wraps Shiro role
 * checks. The user id helpers build on getPrincipalProperty.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;
import org.nutz.lang.Strings;

/**
 * 当前登录用户（principal 为 Sys_user）
 */
public class ShiroUtil {

    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // Returns null when no one is logged in; otherwise Nutz Mirror reads the named field from
        // the principal object.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }

    public static String getPlatformUid() {
        // The principal's id must be a String, or this cast fails.
        return (String) getPrincipalProperty("id");
    }

    public static String getUserId() {
        return getPlatformUid();
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    /**
     * @param roles 逗号分隔的角色
     */
    public static boolean hasAnyRoles(String roles) {
        // Blank pieces are skipped, and the loop returns true at the first role held. An empty or
        // all-blank string gives false.
        for (String role : Strings.splitIgnoreBlank(roles)) {
            if (hasRole(role)) {
                return true;
            }
        }
        return false;
    }
}
