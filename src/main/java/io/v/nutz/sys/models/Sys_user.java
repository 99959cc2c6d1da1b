/*
 * Entity mapped to the user table. SysUserRealm loads it by loginname and makes the whole object
 * the login principal. It checks the password against the stored hash and splits roles for
 * authorization. The service reads principal properties named unionid and mobile, which match
 * fields here.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.json.JsonField;

@Data
@Table("user")
public class Sys_user implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    private String id;
    @Column
    private String loginname;
    @Column
    private String username;
    @Column
    @JsonField(ignore = true)
    @Comment("登录密码 SHA-256")
    private String password;
    @Column
    @Comment("角色编码，逗号分隔")
    private String roles;
    @Column
    private String mobile;
    @Column
    private String sex;
    @Column
    private String birthday;
    @Column
    private String unionid;
    @Column
    private String unionname;
    @Column
    private String unitid;
    @Column
    private String unitname;
}
