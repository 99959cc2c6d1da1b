/*
 * Backs the activity summary admin page: paged activity lists by year and name, create or update
 * from a JSON payload, status changes, cascading deletion and a detail view. doHandle chooses
 * between add and edit by whether the payload carries an id. findOne reshapes the service's detail
 * map for the form. It pairs start and end times into two-element lists, formats class times as
 * HH:mm, and attaches each course's condition structure and type name.
 */
package io.v.nutz.trainSignUp.controller.manage;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.data.service.MatchConditionStructureService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpTypeLimit;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.models.TrainSignUpUserCourse;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * @Description 后台培训管理 - 活动汇总界面
 */
@IocBean
@At("/platform/trainSingUp/manage/activity")
public class TrainSignUpActivityController {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpActivityController.class);

    @Inject
    private TrainSignUpActivityService trainSignUpActivityManageService;

    @Inject
    private MatchConditionStructureService matchConditionStructureService;

    @Inject
    private Dao dao;

    @At("")
    @RequiresPermissions("trainSingUp.manage.activity")
    @Ok("beetl:/platform/trainSingUp/manage/activity.html")
    public void index() {
    }

    /**
     * 根据年度查询有关数据
     *
     * @param pageForm     分页参数
     * @param year         年份
     * @param activityName 活动名称
     * @return 分页数据
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity")
    public Object pageData(PageForm pageForm,
                           @Param(value = "year") Integer year,
                           @Param(value = "activityName") String activityName) {
        Cnd cnd = Cnd.NEW();
        // Cnd.andEX and likeEX skip their clause when the value is null or empty, so a missing
        // year or name widens the search instead of matching nothing.
        cnd.andEX("year", "=", year);
        cnd.and(Cnd.likeEX("activityName", activityName));
        if (ShiroUtil.hasRole("H04") && !ShiroUtil.hasAnyRoles("sysadmin, A06")) {
            // 仅有 H04 角色时只查看本人创建的 activityMode 为 2 的活动
            cnd.and("activityMode", "=", 2).and("opBy", "=", ShiroUtil.getPlatformUid());
        }
        // Results are ordered by last operation time, newest first.
        cnd.orderBy("opAt", "desc");
        return trainSignUpActivityManageService.pageData(pageForm, cnd);
    }

    /**
     * 删除培训活动及其培训课程、课程时间、报名用户和限制设置
     *
     * @param id 活动ID
     */
    @At
    @ViReturn
    @RequiresPermissions("trainSingUp.manage.activity")
    public Object doDelete(String id) {
        // All deletes run in one transaction, so a failure in any step rolls back the earlier
        // ones. Child tables (courses, class times, users, user-course links and type limits) are
        // matched by activityId, and the activity table itself by id.
        Trans.exec(() -> {
            // 删除活动
            trainSignUpActivityManageService.delete(id);
            // 删除培训课程表
            dao.clear(TrainSignUpCourse.class, Cnd.where("activityId", "=", id));
            // 删除活动中课程周期
            dao.clear(TrainSignUpActivityCourse.class, Cnd.where("activityId", "=", id));
            // 删除用户信息
            dao.clear(TrainSignUpUser.class, Cnd.where("activityId", "=", id));
            // 删除用户报名关联
            dao.clear(TrainSignUpUserCourse.class, Cnd.where("activityId", "=", id));
            // 该条数据物理删除
            dao.clear(TrainSignUpActivity.class, Cnd.where("id", "=", id));
            // 删除活动管辖内设置
            dao.clear(TrainSignUpTypeLimit.class, Cnd.where("activityId", "=", id));
        });
        // Returns null in every case; an id that matches nothing simply removes no rows.
        return null;
    }

    /**
     * 根据前端传递数据进行添加 或更新
     *
     * @param data        前端传递数据
     */
    @At
    @ViReturn
    @Ok("json:full")
    @POST
    @RequiresPermissions("trainSingUp.manage.activity")
    public Object doHandle(@Param("data") String data) {
        // The whole activity arrives as one JSON string in the data parameter. A blank id means a
        // new activity and goes to add with a null second argument; any other id goes to edit.
        TrainSignUpActivity activity = Json.fromJson(TrainSignUpActivity.class, data);
        if (StrUtil.isBlank(activity.getId())) {
            trainSignUpActivityManageService.add(activity, null);
        } else {
            trainSignUpActivityManageService.edit(activity);
        }
        return null;
    }

    /**
     * 根据前端传递数据进行更新活动状态
     */
    @At
    @ViReturn
    @Ok("json:full")
    @POST
    @RequiresPermissions("trainSingUp.manage.activity")
    public Object activityStatusChange(TrainSignUpActivity activity) {
        // Nutz binds the activity from the request parameters, and it is passed whole to the
        // service.
        trainSignUpActivityManageService.updateActivityStatus(activity);
        return null;
    }

    /**
     * 根据培训活动ID查看详情
     *
     * @param id 培训活动ID
     * @return 返回详情数据
     */
    @At
    @ViReturn
    @Ok("json:full")
    @GET
    @RequiresPermissions("trainSingUp.manage.activity")
    public Object findOne(@Param("id") @NotNull String id) {
        NutMap dataMap = trainSignUpActivityManageService.findOne(id, null);
        String activityStartTime = dataMap.getString("activityStartTime");
        String activityEndTime = dataMap.getString("activityEndTime");
        // The pair is built only when both bounds are non-blank; otherwise an empty list is sent,
        // so activityTime is always a list.
        if (StrUtil.isNotBlank(activityStartTime) && StrUtil.isNotBlank(activityEndTime)) {
            dataMap.put("activityTime", List.of(activityStartTime, activityEndTime));
        } else {
            dataMap.put("activityTime", new ArrayList<>());
        }
        String activitySignUpStartTime = dataMap.getString("activitySignUpStartTime");
        String activitySignUpEndTime = dataMap.getString("activitySignUpEndTime");
        if (StrUtil.isNotBlank(activitySignUpStartTime) && StrUtil.isNotBlank(activitySignUpEndTime)) {
            dataMap.put("activitySignTime", List.of(activitySignUpStartTime, activitySignUpEndTime));
        } else {
            dataMap.put("activitySignTime", new ArrayList<>());
        }

        // courseList and each course's courseTimeList are nested maps changed in place below, so
        // the changes reach the returned dataMap.
        List<NutMap> courseList = dataMap.getList("courseList", NutMap.class);
        // 课程类型
        List<TrainSignUpType> trainSignUpTypeList = dao.query(TrainSignUpType.class, Cnd.NEW());
        // Every course type is loaded once to map id to lxname; a course whose type id is absent
        // gets a null courseTypeName.
        Map<String, String> typeMap = trainSignUpTypeList.stream().collect(Collectors.toMap(TrainSignUpType::getId, TrainSignUpType::getLxname));
        courseList.forEach(v -> {
            if (StrUtil.isNotBlank(v.getString("conditionStructureId"))) {
                MatchConditionStructure conditionStructure = matchConditionStructureService.fetch(v.getString("conditionStructureId"));
                // fetchLinks fills the conditions link before the structure is attached, so the
                // client receives the structure together with its conditions.
                dao.fetchLinks(conditionStructure, "conditions");
                v.put("conditionStructure", conditionStructure);
            }

            List<NutMap> courseTimeList = v.getList("courseTimeList", NutMap.class);

            // Collects the distinct class dates in first-seen order; for example, times on dates
            // A, A, B give [A, B].
            List<String> setUpCourseData = courseTimeList.stream().map(cd -> cd.getString("courseDate")).distinct().collect(Collectors.toList());
            v.put("setUpCourseData", setUpCourseData);
            courseTimeList.forEach(ct -> {
                // Start and end times are overwritten with HH:mm strings, so 09:30:00 becomes
                // 09:30 and any date part is dropped.
                String courseStartTime = DateUtil.format(ct.getTime("courseStartTime"), "HH:mm");
                String courseEndTime = DateUtil.format(ct.getTime("courseEndTime"), "HH:mm");
                ct.put("courseStartTime", courseStartTime);
                ct.put("courseEndTime", courseEndTime);
            });
            v.put("courseTypeName", typeMap.get(v.getString("courseType")));
        });
        return dataMap;
    }
}
