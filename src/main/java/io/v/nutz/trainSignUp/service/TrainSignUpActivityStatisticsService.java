/*
 * Builds the statistics views for one sign-up activity: each course with its sign-up and
 * attendance counts, the people signed up to a course with their form answers spread into columns,
 * the form columns of a course's type, and attendance for each session of a course. Each query is
 * raw SQL run through the BaseService helpers listPageMap and listMap, and some fill a $condition
 * placeholder from a Cnd. The methods share no state besides the Dao, so they can be called in any
 * order.
 */
package io.v.nutz.trainSignUp.service;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainMobileSignColumn;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;

import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class TrainSignUpActivityStatisticsService extends BaseService<TrainSignUpCourse> {

    public TrainSignUpActivityStatisticsService(Dao dao) {
        super(dao);
    }

    /**
     * 活动的课程及报名人数、签到人数
     */
    public Pagination pageData(PageForm pageForm, String activityId) {
        // registerNum counts every sign-up row of the course. attendNum counts distinct users with
        // at least one attended session, so a user who attended two sessions adds 1, not 2.
        Sql sql = Sqls.create("SELECT tsuc.*, type.lxname,"
                + " (SELECT count(1) FROM train_sign_up_user WHERE courseId = tsuc.id) registerNum,"
                + " (SELECT count(DISTINCT userId) FROM train_sign_up_user_course WHERE courseId = tsuc.id AND isAttend = true) attendNum"
                + " FROM train_sign_up_course tsuc LEFT JOIN train_sign_up_type type ON type.id = tsuc.courseType $condition");
        // Nutz andEX drops the condition when activityId is null or empty, and then courses of all
        // activities are paged, in orderNum order.
        sql.setCondition(Cnd.NEW().andEX("tsuc.activityId", "=", activityId).asc("tsuc.orderNum"));
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    public List<NutMap> registerUserList(String courseId) {
        // With every filter null, andEX and the blank checks below add nothing, leaving only the
        // course condition.
        return registerUserList(courseId, null, null, null, null);
    }

    /**
     * 课程的报名人员，报名表单列的值按 columnCode 展开
     */
    public List<NutMap> registerUserList(String courseId, String unionId, String unitId, String searchName, String searchKeyword) {
        Sql sql = Sqls.create("SELECT ts.*, u.username, u.loginname, u.unitname, u.unionname, u.sex, u.birthday"
                + " FROM train_sign_up_user ts LEFT JOIN `user` u ON u.id = ts.userId $condition");
        Cnd cnd = Cnd.where("ts.courseId", "=", courseId);
        // Union and unit filters use andEX, so a null or empty id leaves that filter out.
        cnd.andEX("u.unionid", "=", unionId).andEX("u.unitid", "=", unitId);
        if (StrUtil.isNotBlank(searchName)) {
            // The name is matched as a substring: searchName "li" becomes LIKE '%li%'.
            cnd.and("u.username", "like", "%" + searchName + "%");
        }
        if (StrUtil.isNotBlank(searchKeyword)) {
            // The keyword alternatives sit in one expression group, so their ORs stay bracketed
            // and are ANDed with the course condition rather than widening it.
            cnd.and(new SqlExpressionGroup().andLike("u.username", searchKeyword)
                    .orLike("u.loginname", searchKeyword).orLike("ts.mobile", searchKeyword));
        }
        sql.setCondition(cnd.asc("ts.signUpTime"));
        List<NutMap> list = listMap(sql);
        list.forEach(item -> {
            // mobileColumnsValue holds a JSON array of {columnCode, columnValue}, and each entry
            // becomes a top-level key. For example, [{"columnCode":"bz","columnValue":"素食"}] gives
            // item.bz = "素食". A code that repeats, or matches an existing column name, overwrites
            // the earlier value.
            String value = item.getString("mobileColumnsValue");
            if (StrUtil.isNotBlank(value)) {
                Json.fromJsonAsList(NutMap.class, value).forEach(cv -> item.put(cv.getString("columnCode"), cv.get("columnValue")));
            }
        });
        return list;
    }

    /**
     * 课程类型的报名表单列
     */
    public List<TrainMobileSignColumn> getTaleColumnInfo(String courseId) {
        // The course must exist, because its courseType selects the form columns, which are
        // returned in columnIndex order.
        TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);
        return dao().query(TrainMobileSignColumn.class, Cnd.where("typeId", "=", course.getCourseType()).asc("columnIndex"));
    }

    /**
     * 课程每次上课的签到情况
     */
    public List<NutMap> getSignInfo(String courseId) {
        // One query loads the user-session rows of the whole course, attended rows first and then
        // by attend time. They are grouped per session in memory below.
        Sql sql = Sqls.create("SELECT uc.*, u.username, u.loginname, u.unitname, u.unionname"
                + " FROM train_sign_up_user_course uc LEFT JOIN `user` u ON u.id = uc.userId"
                + " WHERE uc.courseId = @courseId ORDER BY uc.isAttend DESC, uc.attendTime");
        sql.setParam("courseId", courseId);
        List<NutMap> rows = listMap(sql);
        // Each session of the course, ordered by start time, becomes a map of its own fields plus
        // the rows whose activityCourseId equals its id, their count as total, and the attended
        // count. Rows that match no session are left out.
        return dao().query(TrainSignUpActivityCourse.class, Cnd.where("courseId", "=", courseId).asc("courseStartTime"))
                .stream().map(time -> {
                    List<NutMap> users = rows.stream().filter(r -> time.getId().equals(r.getString("activityCourseId")))
                            .collect(Collectors.toList());
                    return Lang.obj2nutmap(time).setv("users", users).setv("total", users.size())
                            .setv("attendNum", users.stream().filter(r -> r.getBoolean("isAttend")).count());
                }).collect(Collectors.toList());
    }
}
