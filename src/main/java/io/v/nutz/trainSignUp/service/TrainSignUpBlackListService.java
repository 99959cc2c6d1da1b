/*
 * Pages sign-up records joined with their activity, course and user, and flags users on the
 * blacklist. It also toggles a user's blacklist entry and lists one user's session check-in
 * records. Each method runs its own query, and only doHandleUser writes.
 */
package io.v.nutz.trainSignUp.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainSignUpBlackList;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class TrainSignUpBlackListService extends BaseService<TrainSignUpBlackList> {

    public TrainSignUpBlackListService(Dao dao) {
        super(dao);
    }

    /**
     * 报名记录（tsuu）及活动（act）、课程、用户（u），isBlack 为是否在黑名单
     */
    public Pagination pageData(PageForm pageForm, Cnd cnd, String activityId, String courseId) {
        Sql sql = Sqls.create("SELECT tsuu.*, act.activityName, act.`year`, c.courseName, u.username, u.loginname, u.unitname, u.unionname,"
                + " (SELECT count(1) FROM train_sign_up_black_list b WHERE b.userId = tsuu.userId) > 0 AS isBlack"
                + " FROM train_sign_up_user tsuu LEFT JOIN train_sign_up_activity act ON act.id = tsuu.activityId"
                + " LEFT JOIN train_sign_up_course c ON c.id = tsuu.courseId LEFT JOIN `user` u ON u.id = tsuu.userId $condition");
        // The caller's Cnd supplies all filtering and ordering of the joined rows.
        sql.setCondition(cnd);
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * 加入或移出黑名单
     */
    public void doHandleUser(String userId) {
        // clear returns the number of rows deleted. If the user had any entry it is removed, which
        // takes them off the list; if there was none, one is inserted. Duplicate entries are all
        // removed in one call.
        if (dao().clear(TrainSignUpBlackList.class, Cnd.where("userId", "=", userId)) == 0) {
            TrainSignUpBlackList black = new TrainSignUpBlackList();
            black.setUserId(userId);
            dao().insert(black);
        }
    }

    /**
     * 用户的上课签到记录
     */
    public List<NutMap> attendClassRecord(String userId) {
        Sql sql = Sqls.create("SELECT uc.*, act.activityName, c.courseName FROM train_sign_up_user_course uc"
                + " LEFT JOIN train_sign_up_activity act ON act.id = uc.activityId LEFT JOIN train_sign_up_course c ON c.id = uc.courseId"
                + " WHERE uc.userId = @userId ORDER BY uc.courseStartTime DESC");
        sql.setParam("userId", userId);
        return listMap(sql);
    }
}
