/*
 * Generic service built on BaseServiceImpl with the shared dao. It adds a raw-SQL query that
 * returns each row as a map, and a page query driven by a PageForm.
 */
package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(name = "baseService", args = {"refer:dao"})
public class BaseService<T> extends BaseServiceImpl<T> {

    public BaseService(Dao dao) {
        super(dao);
    }

    /**
     * 执行查询，每行为一个 NutMap
     */
    public List<NutMap> listMap(Sql sql) {
        // The callback is what collects the rows, so it has to be attached before execute.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public Pagination pageData(PageForm pageForm, Condition cnd) {
        // Only page number and size are used; the form's pageOrderName and pageOrderBy are not
        // applied, so any ordering has to come from cnd.
        return listPage(pageForm.getPageNumber(), pageForm.getPageSize(), cnd);
    }
}
