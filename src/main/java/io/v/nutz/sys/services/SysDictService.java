/*
 * Fetches the entry whose code matches and then queries the entries whose parentId is that entry's
 * id, so only one level of children is returned. An unknown code gives a new empty list rather
 * than null.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_dict;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SysDictService {
    @Inject
    private Dao dao;

    /**
     * 编码为 code 的字典项的子项
     */
    public List<Sys_dict> getSubListByCode(String code) {
        Sys_dict parent = dao.fetch(Sys_dict.class, Cnd.where("code", "=", code));
        return parent == null ? new ArrayList<>() : dao.query(Sys_dict.class, Cnd.where("parentId", "=", parent.getId()));
    }
}
