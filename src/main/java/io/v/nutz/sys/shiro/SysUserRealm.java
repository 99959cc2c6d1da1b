/*
 * 登录替身（sign-in stand-in）：完整系统的登录模块不在本模块范围内。
 * 以 user 表做 Shiro Realm，/platform/** 用 HTTP Basic 登录；principal 为 Sys_user，
 * 角色取 user.roles，权限取 sys_role_permission，并在会话中写入 platform_uid。
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

/**
 * Shiro realm that authenticates against the user table and authorizes with role codes from the
 * user row and permissions from sys_role_permission.
 */
@IocBean
public class SysUserRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public SysUserRealm() {
        // A submitted password is hashed once with SHA-256, without salt, and compared with the
        // stored value, which must be the hex digest the matcher expects by default.
        setCredentialsMatcher(new HashedCredentialsMatcher("SHA-256"));
        setAuthenticationTokenClass(UsernamePasswordToken.class);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast is valid because the constructor limits this realm to UsernamePasswordToken.
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            // An unknown login name stops authentication here, before any password comparison.
            throw new UnknownAccountException(loginname);
        }
        SecurityUtils.getSubject().getSession().setAttribute("platform_uid", user.getId());
        // The whole Sys_user becomes the principal, and doGetAuthorizationInfo casts it back. Its
        // password field is the hash that the matcher compares against.
        return new SimpleAuthenticationInfo(user, user.getPassword(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        // A null roles value becomes an empty string, and blank pieces are dropped; for example
        // "admin, ,H04" gives [admin, H04].
        List<String> roles = List.of(Strings.splitIgnoreBlank(Strings.sNull(user.getRoles())));
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addRoles(roles);
        // A user with no roles skips the query, because an empty in-list would not form valid SQL.
        if (!roles.isEmpty()) {
            Sql sql = Sqls.create("select permission from sys_role_permission where roleCode in (@roles)");
            // The array expands into one placeholder per role code inside the in clause.
            sql.setParam("roles", roles.toArray());
            sql.setCallback(Sqls.callback.strs());
            dao.execute(sql);
            // Permissions go into a set, so a permission granted by several roles is stored only
            // once.
            info.addStringPermissions(sql.getList(String.class));
        }
        return info;
    }
}
