/*
 * Lets admins adjust who is enrolled in which course of a sign-up activity. It lists activities by
 * year, courses with their registration counts, and the users on a course. It can move a user
 * between courses, remove an enrollment, and import enrollments from an Excel template. An
 * enrollment is a TrainSignUpUser row plus TrainSignUpUserCourse attendance rows, both keyed by
 * activityId, courseId and userId. adjust and deleteSignUser keep the two tables in step. Import
 * checks every sheet row first, and it signs anyone up only when no row failed.
 */
package io.v.nutz.trainSignUp.controller.manage;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.models.TrainSignUpUserCourse;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityStatisticsService;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调整人员分组
 */
@IocBean
@At("/platform/trainSingUp/manage/userAdjust")
public class TrainSignUpUserAdjustController {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpUserAdjustController.class);

    @Inject
    private TrainSignUpActivityService trainSignUpActivityManageService;

    @Inject
    private TrainSignUpActivityStatisticsService trainSignUpActivityStatisticsService;

    @Inject
    private TrainSignUpActivityService trainSignUpActivityService;

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    @At("")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    @Ok("beetl:/platform/trainSingUp/manage/userAdjust.html")
    public void index() {

    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    public Object activityList(@Param(value = "year") Integer year) {
        Cnd cnd = Cnd.NEW();
        cnd.andEX("year", "=", year);
        if (ShiroUtil.hasRole("H04") && !ShiroUtil.hasAnyRoles("sysadmin, A06")) {
            cnd.and("activityMode", "=", 2).and("opBy", "=", ShiroUtil.getPlatformUid());
        }
        cnd.desc("activityStartTime");
        return dao.query(TrainSignUpActivity.class, cnd);
    }

    /**
     * 调整人员管理页面的数据
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    public Object pageData(PageForm pageForm, @Param(value = "activityId") String activityId) {
        return trainSignUpActivityStatisticsService.pageData(pageForm, activityId);
    }
    /**
     * 活动下拥有的课程
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    public Object getCourse(String activityId) {
        // registerNum is a correlated subquery: it counts train_sign_up_user rows whose courseId
        // is the course's id. activityId is bound as a parameter, not spliced into the text.
        Sql sql = Sqls.create("SELECT\n" +
                "\ttsuc.id,\n" +
                "\ttsuc.courseName,\n" +
                "\ttsuc.coursePeopleNumber,\n" +
                "\ttsuc.courseType,\n" +
                "\ttsuc.courseLocation,\n " +
                "\ttsuc.courseInstructor,\n " +
                "\ttsuc.courseReservedNumber,\n " +
                "\t( SELECT count( 1 ) FROM train_sign_up_user WHERE courseId = tsuc.id ) registerNum\n" +
                "FROM\n" +
                "\t`train_sign_up_course` tsuc\n" +
                "WHERE\n" +
                "\ttsuc.activityId = @activityId\n" +
                "ORDER BY courseName asc\n");
        sql.setParam("activityId", activityId);
        return baseService.listMap(sql);
    }
    /**
     * 课程下拥有的用户
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    public Object registerUserList(@Param("courseId") String courseId, @Param(value = "unionId") String unionId,
                                   @Param(value = "unitId") String unitId, @Param(value = "searchName") String searchName,
                                   @Param(value = "searchKeyword") String searchKeyword) {

        return trainSignUpActivityStatisticsService.registerUserList(courseId, unionId, unitId, searchName, searchKeyword);
    }
    /**
     * 调整人员
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    public Object adjust(String activityId, String oldCourseId, String newCourseId, String userId) {
        // 更新user表，本质就是更新
        Cnd oldCnd = Cnd.where("activityId", "=", activityId).and("courseId", "=", oldCourseId).and("userId", "=", userId);
        Cnd newCnd = Cnd.where("activityId", "=", activityId).and("courseId", "=", newCourseId).and("userId", "=", userId);
        TrainSignUpUser oldTrainSignUpUser = dao.fetch(TrainSignUpUser.class, oldCnd);
        oldTrainSignUpUser.setCourseId(newCourseId);
        oldTrainSignUpUser.setSignUpTime(DateUtil.date());
        dao.update(oldTrainSignUpUser);
        // 更新考勤，另一个的开始时间结束时间
        List<TrainSignUpActivityCourse> activityCourseList = dao.query(TrainSignUpActivityCourse.class, Cnd.where("activityId", "=", activityId).and("courseId", "=", newCourseId));
        // oldCnd is reused here because TrainSignUpUserCourse has the same three key fields.
        // Clearing it drops the attendance rows for the old course before the new ones are built.
        dao.clear(TrainSignUpUserCourse.class, oldCnd);
        List<TrainSignUpUserCourse> trainSignUpUserCourseList = new ArrayList<>();
        // One attendance row is made per session, copying that session's start and end times and
        // keeping its id as activityCourseId. A new course with 3 sessions yields 3 rows.
        activityCourseList.stream().forEach((item) -> {
            TrainSignUpUserCourse course = new TrainSignUpUserCourse();
            course.setActivityId(activityId);
            course.setCourseId(newCourseId);
            course.setUserId(userId);
            course.setCourseStartTime(item.getCourseStartTime());
            course.setCourseEndTime(item.getCourseEndTime());
            course.setActivityCourseId(item.getId());
            trainSignUpUserCourseList.add(course);
        });
        dao.insert(trainSignUpUserCourseList);
        return null;
    }
    /**
     * 删除人员
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    public Object deleteSignUser(String activityId, String courseId, String userId) {
        // The same three-field condition is applied to both tables, so the enrollment and all its
        // attendance rows go together.
        Cnd cnd = Cnd.NEW();
        cnd.and("activityId", "=", activityId);
        cnd.and("courseId", "=", courseId);
        cnd.and("userId", "=", userId);
        dao.clear(TrainSignUpUser.class, cnd);
        dao.clear(TrainSignUpUserCourse.class, cnd);
        return null;
    }

    /**
     * 导入人员模板
     */
    @At
    @Ok("void")
    public void downLoadTemp(@Param(value = "isSingle", df = "false") Boolean isSingle, HttpServletResponse response) {
        // Builds a workbook with no data rows whose headers match SignUser's @Excel names, so a
        // filled-in template imports directly. The course-name column is added only when isSingle
        // is false, and each column has width 20.
        ExportParams exportParams = new ExportParams();
        exportParams.setType(ExcelType.XSSF);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        entityList.add(new ExcelExportEntity("姓名", "username", 20));
        entityList.add(new ExcelExportEntity("工号", "loginname", 20));
        if (!isSingle) {
            entityList.add(new ExcelExportEntity("分活动/培训班名称", "courseName", 20));
        }
        Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entityList, Collections.emptyList());
        try {
            // The response headers are set before the workbook is written to the output stream. An
            // IOException is only printed.
            ViTool.excelResponse(response, "导入模板.xlsx");
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 导入人员
     */
    @At
    @POST
    @Ok("json")
    @RequiresPermissions("trainSingUp.manage.activity.adjust")
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    public Object doExport(TempFile file, String activityId, String importCourseId, Boolean isSingle) {
        // 获取活动 报名时间
        TrainSignUpActivity activity = dao.fetch(TrainSignUpActivity.class, activityId);
        // 当前时间，如果小于开始时间将
        if (DateUtil.compare(new Date(), activity.getActivitySignUpStartTime(), "yyyy-MM-dd HH:mm:ss") < 0) {
            return Result.error("报名未开始");
        }
        // 根据活动id 获取所有课程名称   ;  课程id
        List<TrainSignUpCourse> activityList = dao.query(TrainSignUpCourse.class, Cnd.where("activityId", "=", activityId));
        // Maps course names to ids so sheet rows can name their course. If two courses in one
        // activity share a name, Collectors.toMap throws on the duplicate key.
        Map<String, String> courseMap = activityList.stream()
                .collect(Collectors.toMap(TrainSignUpCourse::getCourseName, TrainSignUpCourse::getId));
        // 导入列表
        List<SignUser> signUser = ExcelImportUtil.importExcel(file.getFile(), SignUser.class, new ImportParams());
        List<SignUser> successResult = new ArrayList<>();
        List<SignUser> errorResult = new ArrayList<>();
        // 通过用户名获取用户信息
        for (SignUser sign : signUser) {
            // An unknown login id, or an unknown course name in multi-course mode, records an
            // error and skips the remaining checks for that row.
            Sys_user sysUser = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", sign.getLoginname()));
            if (sysUser == null) {
                sign.setErrMsg("工号不存在");
                errorResult.add(sign);
                continue;
            }
            // 判断课程信息是否存在
            if (!isSingle && courseMap.get(sign.getCourseName()) == null) {
                sign.setErrMsg("分活动/培训班名称有误");
                errorResult.add(sign);
                continue;
            }
            // In single mode every row goes to importCourseId and the sheet's course column is
            // ignored.
            String courseId = isSingle ? importCourseId : courseMap.get(sign.getCourseName());
            // 用户是否已报名 该活动的用户
            boolean courseByUser = trainSignUpActivityService.isSignCourseByUser(courseId, sysUser.getId());
            if (courseByUser) {
                sign.setErrMsg("已报过该活动");
            }
            // 判断该课程是否已满员
            boolean signFull = trainSignUpActivityService.isSignFull(courseId, null);
            if (signFull) {
                sign.setErrMsg("当前报名人数已满");
            }
            // 报名达到指定方式
            boolean signCourse = trainSignUpActivityService.isSignCourse(courseId, activity.getId());
            if (!signCourse) {
                // A restrictLimit of 3 reports the activity-wide limitNum in the message; any
                // other value reports the per-type limit message.
                if (activity.getRestrictLimit() != 3) {
                    sign.setErrMsg("选择的类型的培训班已达上限，不能再报该类型的培训班了");
                } else {
                    sign.setErrMsg(activity.getActivityName() + "限制报" + activity.getLimitNum() + "个活动，已达上限");
                }
            }
            // 判断该分工会是否已满员，按活动报名
            boolean signFullByUnionId = trainSignUpActivityService.isSignFullByUnionId(courseId, null);
            if (signFullByUnionId) {
                sign.setErrMsg("该活动所在的分工会名额已报满");
            }
            // A row counts as failed exactly when some step set a non-blank errMsg.
            if (StrUtil.isNotBlank(sign.getErrMsg())) {
                errorResult.add(sign);
            } else {
                successResult.add(sign);
            }
        }
        // Import is all-or-nothing at the check stage. If any row failed, only the failed rows
        // come back, with flag "error", and no one is signed up. Both outcomes use a success
        // Result, and the flag tells them apart.
        if (errorResult.size() > 0) {
            return Result.success().addData(Map.of("flag", "error", "data", errorResult));
        } else {
            successResult.forEach(item -> {
                // 各项校验都通过并执活动报名，并更新到user
                Sys_user sysUser = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", item.getLoginname()));
                TrainSignUpUser trainSignUpUser = new TrainSignUpUser();
                trainSignUpUser.setActivityId(activityId);
                trainSignUpUser.setCourseId(isSingle ? importCourseId : courseMap.get(item.getCourseName()));
                trainSignUpUser.setUserId(sysUser.getId());
                trainSignUpUser.setMobile(sysUser.getMobile());
                trainSignUpUser.setSignUpTime(new Date());
                try {
                    trainSignUpActivityService.doSignUp(trainSignUpUser);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return Result.success().addData(Map.of("flag", "success", "data", successResult));
        }
    }

    @Data
    public static class SignUser {
        @Excel(name = "姓名")
        private String username;
        @Excel(name = "工号")
        private String loginname;
        @Excel(name = "分活动/培训班名称")
        private String courseName;
        private String errMsg;
    }
}
