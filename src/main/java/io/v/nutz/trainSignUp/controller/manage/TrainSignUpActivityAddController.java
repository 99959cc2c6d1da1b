/*
 * Serves the admin page for creating a training activity, plus three JSON lookups that the page
 * uses, all under the same add permission. The lookups return teacher counts per union, the number
 * of sign-ups on a course, and every past activity, newest first. The union query goes through the
 * activity service; the other two query the injected Dao directly.
 */
package io.v.nutz.trainSignUp.controller.manage;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * @Description 后台培训管理 - 新增活动界面
 */
@IocBean
@At("/platform/trainSingUp/manage/activity/add")
public class TrainSignUpActivityAddController {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpActivityAddController.class);

    @Inject
    private TrainSignUpActivityService trainSignUpActivityManageService;

    @Inject
    private Dao dao;

    @At("")
    @RequiresPermissions("trainSingUp.manage.activity.add")
    @Ok("beetl:/platform/trainSingUp/manage/activity_add.html")
    public void add() {
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.add")
    public Object getUnionLimit(@Param(value = "activityScopeId") String activityScopeId) {
        // Each sys_union row gets a teacherCount from a correlated subquery on user. The $cnd
        // variable sits inside that subquery, so a scope filter narrows the count but never drops
        // a union row. The ratio and limitCount columns are returned as NULL.
        Sql sql = Sqls.create("SELECT\n" +
                "\tgh.id,\n" +
                "\tgh.unionname,\n" +
                "\tgh.unioncode,\n" +
                "\t(select count(1) from `user` where unionid = gh.id $cnd) as teacherCount,\n" +
                "\tNULL as ratio,\n" +
                "\tNULL as limitCount\n" +
                "FROM\n" +
                "\tsys_union gh\n" +
                "\torder by gh.unioncode\n");

        // When the scope id is blank, $cnd is left unset and every user of the union is counted.
        if (StrUtil.isNotBlank(activityScopeId)) {
            // The scope id is escaped before it is spliced into the quoted groupId literal of the
            // subquery.
            sql.setVar("cnd", "AND id in (select userId from activity_user_scope where groupId = '" + Sqls.escapeSqlFieldValue(activityScopeId) + "')");
        }

        return trainSignUpActivityManageService.listMap(sql);
    }

    /**
     * 获取对应课程有多少人报名
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.add")
    public Object getRegisterUserCount(@Param("courseId") String courseId) {
        // Counts the sign-up rows whose courseId matches, giving zero when none do.
        return dao.count(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId));
    }

    /**
     * 获取历史活动列表
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.add")
    public Object getHistoricalActList() {
        // Returns every activity, with no filter on year or disabled state, ordered by start time
        // descending.
        return dao.query(TrainSignUpActivity.class, Cnd.NEW().desc("activityStartTime"));
    }


}
