/*
 * Backs the admin pages for sign-up types. It lists types a page at a time with their mobile sign
 * columns, adds, edits and deletes types along with their TrainMobileSignColumn rows, moves types
 * up or down by swapping their order number xh, and lists the allowed column types. Column rows
 * belong to a type through their typeId field, and each write path keeps that link. The xh field
 * is shared state: doAdd appends at max+1, xhChange swaps it with a neighbour, and both list
 * queries sort by it.
 */
package io.v.nutz.trainSignUp.controller.manage;

import cn.hutool.core.util.EnumUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import cn.wizzer.framework.page.Pagination;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainMobileSignColumn;
import io.v.nutz.trainSignUp.models.TrainSignUpType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At("/platform/trainSingUp/manage/type")
public class TrainSignUpTypeController {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpTypeController.class);

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    @At("")
    @RequiresPermissions("trainSingUp.manage.type")
    @Ok("beetl:/platform/trainSingUp/manage/trainSignUpType.html")
    public void index() {
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.type")
    public Object pageData(PageForm pageForm, @Param(value = "lxname") String lxname) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create(
                "select * from train_sign_up_type $condition\n");
        if (Strings.isNotBlank(lxname)) {
            cnd.and("lxname", "like", "%" + lxname + "%");
        }
        // The order column name goes straight into ORDER BY, so it is accepted only when it is
        // made entirely of word characters; anything else falls back to xh ascending.
        if (Strings.isNotBlank(pageForm.getPageOrderName())
                && Strings.isNotBlank(pageForm.getPageOrderBy())
                && pageForm.getPageOrderName().matches("\\w+")) {
            cnd.orderBy(pageForm.getPageOrderName(), PageUtil.getOrder(pageForm.getPageOrderBy()));
        } else {
            cnd.asc("xh");
        }
        sql.setCondition(cnd);
        Pagination pagination = baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        List<NutMap> list = pagination.getList();
        list.stream().forEach(item -> {
            Cnd c = Cnd.NEW();
            c.and("typeId", "=", item.getString("id"));
            c.asc("columnIndex");
            List<TrainMobileSignColumn> signColumns = dao.query(TrainMobileSignColumn.class, c);
            item.put("trainMobileSignColumnList", signColumns);
        });
        return pagination;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.type")
    public Object doAdd(@Param("data") String data) throws Exception {
        TrainSignUpType type = Json.fromJson(TrainSignUpType.class,data);
        int count = dao.count(TrainSignUpType.class, Cnd.where("code", "=", type.getCode()));
        if (count > 0) {
            return Result.error("编码重复！");
        }
        // 设置排序
        int maxXh = dao.func(TrainSignUpType.class, "max", "xh");
        // New types go to the end of the order. If the largest xh is 4, the new type gets 5.
        type.setXh(maxXh + 1);
        // insertWith writes the type and then the linked trainMobileSignColumnList rows in one
        // call.
        dao.insertWith(type, "trainMobileSignColumnList");
        return null;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.type")
    public Object doEdit(TrainSignUpType type) {
        int count = dao.count(TrainSignUpType.class, Cnd.where("code", "=", type.getCode()).and("id", "!=", type.getId()));
        if (count > 0) {
            return Result.error("编码重复！");
        } else {
            dao.update(type);
            // Columns are replaced, not merged: every column under this typeId is cleared and then
            // the submitted list is inserted. Without the clear, the old columns would stay next
            // to the new ones.
            dao.clear(TrainMobileSignColumn.class, Cnd.where("typeId", "=",type.getId()));
            dao.insertLinks(type, "trainMobileSignColumnList");
        }
        return null;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.type")
    public Object doDelete(@Param("id") String id) {
        // The type and its columns are cleared by id and by typeId, so no orphan columns remain.
        dao.clear(TrainSignUpType.class, Cnd.where("id", "=", id));
        dao.clear(TrainMobileSignColumn.class, Cnd.where("typeId", "=", id));
        return null;
    }
    /**
     * 修改序号
     */
    @At
    @ViReturn
    @Ok("json:full")
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("trainSingUp.manage.type")
    public Object xhChange(String id, Integer xh, boolean toDown) {
        if (toDown) {
            TrainSignUpType next = dao.fetch(TrainSignUpType.class, Cnd.where("xh", ">", xh).asc("xh"));
            if (next == null) {
                return null;
            }
            int nextXh = next.getXh();
            next.setXh(xh);
            dao.update(next);
            dao.update(TrainSignUpType.class, Chain.make("xh", nextXh), Cnd.where("id", "=", id));
        } else {
            TrainSignUpType pre = dao.fetch(TrainSignUpType.class, Cnd.where("xh", "<", xh).desc("xh"));
            if (pre == null) {
                return null;
            }
            int preXh = pre.getXh();
            pre.setXh(xh);
            dao.update(pre);
            dao.update(TrainSignUpType.class, Chain.make("xh", preXh), Cnd.where("id", "=", id));
        }
        return null;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresAuthentication
    public Object getAllType(@Param(value = "id") String id) {
        List<TrainSignUpType> trainSignUpTypeList = dao.query(TrainSignUpType.class, CndPlus.NEW().andEX("id", "=", id).asc("xh"));
        dao.fetchLinks(trainSignUpTypeList, "trainMobileSignColumnList", Cnd.NEW().asc("columnIndex"));
        return trainSignUpTypeList;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.type")
    public Object getColumnType() {
        // Returns the constant names of the Nutz ColType enum with "JSON" added at the end.
        List<String> names = EnumUtil.getNames(ColType.class);
        names.add("JSON");
        return names;
    }
}
