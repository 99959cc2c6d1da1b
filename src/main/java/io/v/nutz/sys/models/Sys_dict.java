/*
 * Entity for dictionary entries that form a tree through parentId; SysDictService finds an entry's
 * children through its code.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_dict")
public class Sys_dict {
    @Name
    private String id;
    @Column
    private String parentId;
    @Column
    private String code;
    @Column
    private String name;
}
