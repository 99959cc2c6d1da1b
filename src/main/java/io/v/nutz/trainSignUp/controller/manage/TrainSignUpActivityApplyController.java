/*
 * Feeds the online sign-up page. activityData lists a year's enabled activities, filtered by
 * sign-up phase. pageData pages the courses of one activity and adds to each course its class
 * times, a head count of registrations and whether the current user has signed up. The head count
 * depends on the course type's flags and on a family-size field in each registration's mobile form
 * values. getCourseTime returns the class-time rows of one course.
 */
package io.v.nutz.trainSignUp.controller.manage;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * @Description 在线报名 - 活动列表
 */
@IocBean
@At("/platform/trainSingUp/manage/apply")
public class TrainSignUpActivityApplyController {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpActivityApplyController.class);

    @Inject
    private TrainSignUpActivityService trainSignUpActivityService;

    @Inject
    private SysDictService dictService;

    @At("")
    @RequiresPermissions("trainSingUp.manage.apply")
    @Ok("beetl:/platform/trainSingUp/manage/apply.html")
    public void index() {
    }

    /**
     * 获取对应年份的活动
     *
     * @param year         年份
     * @param activityType 活动状态
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.apply")
    public Object activityData(@Param(value = "year") Integer year,
                               @Param(value = "activityType") Integer activityType) {
        CndPlus cnd = CndPlus.create();
        cnd.and("isDisabled", "=", false);
        cnd.andEX("`year`", "=", year);
        // An activityType of 2 keeps activities whose sign-up window contains the database's
        // current time, and 3 keeps those whose window has closed. Any other value, including
        // null, adds no time filter.
        if (activityType != null && activityType == 2) {
            cnd.and(new Static("now() > activitySignUpStartTime and now() < activitySignUpEndTime"));
        } else if (activityType != null && activityType == 3) {
            cnd.and(new Static("now() > activitySignUpEndTime"));
        }
        cnd.desc("activityStartTime");
        List<TrainSignUpActivity> trainSignUpActivities = trainSignUpActivityService.query(cnd);
        // Replaces each activity's trainType code with its display name from the trainSignUpType
        // dictionary. A code missing from the dictionary becomes null, and Collectors.toMap throws
        // if two dictionary entries share a code.
        Map<String, String> trainSignUpTypeMap = dictService.getSubListByCode("trainSignUpType").stream().collect(Collectors.toMap(Sys_dict::getCode, Sys_dict::getName));
        trainSignUpActivities.forEach(v -> v.setTrainType(trainSignUpTypeMap.get(v.getTrainType())));
        return trainSignUpActivities;
    }

    /**
     * 根据活动查询课程分页数据
     *
     * @param pageForm       分页参数
     * @param courseTypeId   课程类别
     * @param activityId     活动ID
     * @return 分页数据
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.apply")
    public Object pageData(PageForm pageForm,
                           @Param(value = "courseTypeId") String courseTypeId,
                           @Param(value = "activityId") String activityId) {
        // $condition is filled by setCondition below, which places the where clause and the
        // orderNum ordering after the join.
        Sql sql = Sqls.create("SELECT\n" +
                "\ttsuc.id,\n" +
                "\ttsuc.assort,\n" +
                "\ttsuc.activityId,\n" +
                "\ttsuc.courseName,\n" +
                "\ttsuc.coursePeopleNumber,\n" +
                "\ttsuc.courseLocation,\n" +
                "\ttsuc.courseType,\n" +
                "\ttsuc.courseLocationCoordinates,\n" +
                "\ttsuc.courseReservedNumber,\n" +
                "\ttsuc.courseInstructor,\n" +
                "\ttsuc.campus,\n" +
                "\ttsuc.conditionStructureId,\n" +
                "\ttsuc.unionLimit,\n" +
                "\ttsuc.isMobileSign,\n" +
                "\ttsuc.signType,\n" +
                "\ttsuc.isReceiveGift,\n" +
                "\ttsuc.giftType,\n" +
                "\ttsuc.reserveMode,\n" +
                "\ttype.lxname\n" +
                "FROM\n" +
                "\t`train_sign_up_course` tsuc\n" +
                "\tLEFT JOIN train_sign_up_type type ON type.id = tsuc.courseType\n" +
                "$condition\n");
        CndPlus cnd = CndPlus.create();
        cnd.andEX("type.id", "=", courseTypeId);
        cnd.and("tsuc.activityId", "=", activityId);
        cnd.asc("tsuc.orderNum");
        sql.setCondition(cnd);
        Pagination pagination = trainSignUpActivityService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        List<NutMap> courseList = pagination.getList();
        // 获取活动上课时间
        List<TrainSignUpActivityCourse> activityCourseList = trainSignUpActivityService.dao().query(TrainSignUpActivityCourse.class, Cnd.where("activityId", "=", activityId));
        Map<String, List<TrainSignUpActivityCourse>> map = activityCourseList.stream().collect(Collectors.groupingBy(TrainSignUpActivityCourse::getCourseId));

        courseList.forEach(c -> {
            List<TrainSignUpActivityCourse> list = map.get(c.getString("id"));
            c.put("courseList", list);

            // fetchType and the sign-up query below run once per course on the page, so the number
            // of queries grows with page size.
            TrainSignUpType type = trainSignUpActivityService.fetchType(c.getString("courseType"));
            // 报名人数
            AtomicInteger hasRegisterNum = new AtomicInteger();
            List<TrainSignUpUser> signUpUsers = trainSignUpActivityService.dao().query(TrainSignUpUser.class, Cnd.where("courseId", "=", c.getString("id")));
            // Example: with selfAddFamily, isBringFamily and isAddFamily all on, two registrations
            // with xdqsrs values 2 and 0 give 1+2+1+0 = 4. With selfAddFamily off, only the family
            // numbers are summed, giving 2.
            signUpUsers.forEach(item -> {
                if (type.getSelfAddFamily()) {
                    // 报名人本人计入人数
                    hasRegisterNum.getAndIncrement();
                }
                if (type.getIsBringFamily() && type.getIsAddFamily()) {
                    // 需要携带家属，开启统计携带家属选项
                    List<NutMap> mapList = item.getMobileColumnsValue();
                    if (Lang.isNotEmpty(mapList)) {
                        // Only one matching xdqsrs column is used, and a registration without it
                        // adds nothing to the count.
                        NutMap nutMap = mapList.stream().filter(o -> "xdqsrs".equals(o.getString("columnCode"))).findAny().orElse(null);
                        if (nutMap != null) {
                            hasRegisterNum.addAndGet(nutMap.getInt("columnValue"));
                        }
                    }
                }
            });
            c.put("hasRegisterNum", hasRegisterNum.get());
            // 是否报名
            c.put("isSign", trainSignUpActivityService.isSignCourseByUser(c.getString("id"), (String) ShiroUtil.getPrincipalProperty("id")));
        });
        return pagination;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.apply")
    public Object getCourseTime(String id) {
        // Returns the class-time rows of a single course by courseId, while pageData loads them
        // for a whole activity.
        return trainSignUpActivityService.dao().query(TrainSignUpActivityCourse.class, Cnd.where("courseId", "=", id));
    }

}
