/*
 * Serves admin endpoints for training sign-ups under one URL prefix, each gated by the same
 * permission: a page view, a filtered and sorted paged listing, per-user handling and attendance
 * lookups passed to the blacklist service, reserve-list queries and promotion, and two Excel
 * downloads. Listing and export build Nutz conditions or raw SQL here and hand them to the
 * service's pageData or listMap. Simple course lookups and state updates go straight to the
 * injected Dao. Both exports run one joined query per activity, split the rows per course into one
 * sheet each, replace booleans with labels, then stream an HSSF workbook to the response.
 */
package io.v.nutz.trainSignUp.controller.manage;

import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.afterturn.easypoi.excel.export.ExcelExportService;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.service.TrainSignUpBlackListService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/trainSingUp/userManage")
public class TrainSignUpUserBlackListManage {
    /**
     * Used directly for course lookups and the reserve state updates.
     */
    @Inject
    private Dao dao;

    /**
     * Runs the paged query, raw SQL listings and per-user handling.
     */
    @Inject
    private TrainSignUpBlackListService trainSignUpBlackListService;


    /**
     * The empty path maps the prefix itself to the Beetl template, and the view needs no model, so
     * the body is empty.
     */
    @At("")
    @RequiresPermissions("trainSingUp.user.activity")
    @Ok("beetl:/platform/trainSingUp/manage/user_black_list.html")
    public void index() {}

    /**
     * @param pageForm     分页、排序等参数，使用pageForm会自动分页
     * @param activityId   活动ID
     * @param courseId     课程ID
     * @param userKeyWord  用户名、登录名
     * @param year         活动年份
     */
    @At
    @Ok("json:full")
    @ViReturn
    @RequiresPermissions("trainSingUp.user.activity")
    public Object pageData(PageForm pageForm,
                           @Param(value = "activityId") String activityId,
                           @Param(value = "courseId") String courseId,
                           @Param(value = "year") Integer year,
                           @Param(value = "userKeyWord") String userKeyWord){
        // Conditions use the aliases tsuu, act and u, so the service's query must join tables
        // under those names. andEX adds a clause only when its value is not null or empty, so an
        // omitted activityId, courseId or year drops that filter instead of matching null.
        Cnd cnd = Cnd.NEW();
        cnd.andEX("tsuu.activityId", "=", activityId);
        cnd.andEX("tsuu.courseId", "=", courseId);
        cnd.andEX("act.year", "=", year);
        // H04角色（非管理员）仅查看本人创建且activityMode为2的活动
        if (ShiroUtil.hasRole("H04") && !ShiroUtil.hasAnyRoles("sysadmin, A06")){
            cnd.and("activityMode", "=", 2);
            cnd.and("act.opBy", "=", ShiroUtil.getPlatformUid());
        }
        if (StrUtil.isNotBlank(userKeyWord)){
            // The group ORs the two LIKE tests and is added as one clause, so a keyword matches
            // either username or login name without loosening the other AND filters.
            SqlExpressionGroup seg=new SqlExpressionGroup();
            cnd.and(seg.andLike("u.username",userKeyWord).orLike("u.loginname",userKeyWord));
        }
        // Sorting applies only when both column and direction are given and the column passes
        // isColumnName; otherwise the service's own order stands.
        if (Strings.isNotBlank(pageForm.getPageOrderName()) &&
                Strings.isNotBlank(pageForm.getPageOrderBy()) &&
                isColumnName(pageForm.getPageOrderName())){
            cnd.orderBy(pageForm.getPageOrderName(), PageUtil.getOrder(pageForm.getPageOrderBy()));
        }
        // activityId and courseId are passed again beside the condition, so the service can use
        // them outside the WHERE clause.
        return trainSignUpBlackListService.pageData(pageForm, cnd, activityId, courseId);
    }

    /**
     * matches tests the whole string: one identifier, or alias.column, of letters, digits and
     * underscores not starting with a digit. 'act.year' passes, 'year desc' fails on the space,
     * 'a.b.c' fails on the second dot.
     */
    private static boolean isColumnName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.user.activity")
    public Object doHandleUser(@Param("userId") String userId){
        // Returns null, so no data comes back and success shows only as the absence of an
        // exception.
        trainSignUpBlackListService.doHandleUser(userId);
        return null;
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.user.activity")
    public Object getCourseByActivityId(@Param("activityId") String activityId){
        // Lists every course of the activity with no ordering; an unknown id gives an empty list.
        return dao.query(TrainSignUpCourse.class, Cnd.where("activityId", "=", activityId));
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.user.activity")
    public Object attendClassRecord(String userId){
        return trainSignUpBlackListService.attendClassRecord(userId);
    }

    /**
     * 获取课程中未签到且报名状态为2的人员
     * @param courseId
     */
    @At
    @ViReturn
    @RequiresPermissions("trainSingUp.user.activity")
    public Object getReserveUser(String courseId){
        // The subqueries pull signUpTime and state from the train_sign_up_user row with the same
        // activity, course and user. HAVING can filter on the alias state, which WHERE could not,
        // and keeps state 2 only. Result: unattended course entries, newest sign-up first, with
        // profile columns from the left-joined user.
        Sql sql = Sqls.create("SELECT\n" +
                "    uc.* ,\n" +
                "    (select signUpTime from train_sign_up_user su where su.activityId=uc.activityId and su.courseId = uc.courseId and su.userId=uc.userId) as signUpTime,\n" +
                "    (select state from train_sign_up_user su where su.activityId=uc.activityId and su.courseId = uc.courseId and su.userId=uc.userId) as state,\n" +
                "    u.username,\n" +
                "    u.loginname,\n" +
                "    u.mobile,\n" +
                "    u.unitname,\n" +
                "    u.unionname\n" +
                "FROM\n" +
                "    train_sign_up_user_course uc LEFT JOIN `user` u on uc.userId = u.id\n" +
                "WHERE uc.courseId = @courseId and uc.isAttend = false HAVING state = 2 order by signUpTime desc\n").setParam("courseId", courseId);
        // listMap runs the SQL with @courseId bound and returns one NutMap per row.
        return trainSignUpBlackListService.listMap(sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("trainSingUp.user.activity")
    public Object reserveSingUp(String[] ids,String courseId){
        // Same shape as getReserveUser, without user columns and keeping state 1: these are the
        // candidates to swap out, newest sign-up first.
        Sql sql = Sqls.create("SELECT\n" +
                "    uc.* ,\n" +
                "    (select signUpTime from train_sign_up_user su where su.activityId=uc.activityId and su.courseId = uc.courseId and su.userId=uc.userId) as signUpTime,\n" +
                "    (select state from train_sign_up_user su where su.activityId=uc.activityId and su.courseId = uc.courseId and su.userId=uc.userId) as state\n" +
                "FROM\n" +
                "    train_sign_up_user_course uc\n" +
                "WHERE uc.courseId = @courseId and uc.isAttend = false HAVING state = 1 order by signUpTime desc\n").setParam("courseId", courseId);
        List<NutMap> list = trainSignUpBlackListService.listMap(sql);
        // Checked before subList. Asking for more people than there are candidates returns an
        // error Result and updates nothing: 3 ids against 2 rows gives a message naming 3 and 2.
        if (ids.length > list.size()){
            return Result.error("您选择了" + ids.length + "位，未签到人员只有" + list.size() + "位");
        }
        // The first ids.length candidates by newest sign-up are taken; with 5 candidates and 2
        // ids, rows 0 and 1 are chosen.
        List<NutMap> mapList = list.subList(0, ids.length);
        List<String> idList = mapList.stream().map(o -> o.getString("userId")).collect(Collectors.toList());
        // Order matters. The taken candidates get state 4 first, then the passed ids get state 3,
        // so a user in both sets ends at 3. Both updates are limited to this course.
        dao.update(TrainSignUpUser.class, Chain.make("state", 4),
                Cnd.where("courseId","=",courseId).and("userId", "in", idList));
        dao.update(TrainSignUpUser.class, Chain.make("state", 3),
                Cnd.where("courseId","=",courseId).and("userId", "in", ids));
        return null;
    }

    @At
    @Ok("void")
    @Fail("http:500")
    @RequiresPermissions("trainSingUp.user.activity")
    public void exportSignPerson(@Param(value = "activityId") String activityId,
                                 HttpServletResponse response){
        // 活动
        TrainSignUpActivity activity = dao.fetch(TrainSignUpActivity.class, activityId);
        // $condition is replaced by the Cnd's WHERE and ORDER BY. The DATE_FORMAT aliases give the
        // sheet ready-made text times, and a null time stays null.
        Sql sql = Sqls.create("SELECT\n" +
                "\tuc.*,\n" +
                "\tDATE_FORMAT(uc.courseStartTime, '%Y-%m-%d %H:%i:%s') as courseStartTimeExcel,\n" +
                "\tDATE_FORMAT(uc.courseEndTime, '%Y-%m-%d %H:%i:%s') as courseEndTimeExcel,\n" +
                "\tDATE_FORMAT(uc.attendTime, '%Y-%m-%d %H:%i:%s') as attendTimeExcel,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.sex\n" +
                "FROM\n" +
                "\ttrain_sign_up_user_course uc\n" +
                "\tleft join train_sign_up_course course on uc.courseId = course.id\n" +
                "\tleft join `user` u on u.id = uc.userId\n" +
                "$condition\n");
        // Only courses with mobile sign-in enabled give rows; the join to course is there for this
        // filter.
        Cnd cnd = Cnd.NEW();
        cnd.and("uc.activityId", "=", activityId);
        cnd.and("course.isMobileSign", "=", true);
        // 已签到在前，按签到时间倒序
        cnd.desc("isAttend").desc("attendTime");
        sql.setCondition(cnd);
        // One query for the whole activity; rows are split per course below and keep their
        // attended-first order.
        List<NutMap> userList = trainSignUpBlackListService.listMap(sql);
        // 课程列表
        List<TrainSignUpCourse> courseList = dao.query(TrainSignUpCourse.class, Cnd.where("activityId","=", activityId));

        // Each entry describes one sheet under the keys name, title, entity and data, which the
        // write loop reads back.
        List<Map<String, Object>> sheetsList = new ArrayList<>();

        // List order is column order; each entity maps a header to a row key, with width 22 for
        // the time columns.
        List<ExcelExportEntity> excelCommonExportEntity = new ArrayList<>();
        excelCommonExportEntity.add(new ExcelExportEntity("姓名", "username", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("工号", "loginname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("单位", "unitname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("分工会", "unionname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("性别", "sex", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("开始时间", "courseStartTimeExcel", 22));
        excelCommonExportEntity.add(new ExcelExportEntity("结束时间", "courseEndTimeExcel", 22));
        excelCommonExportEntity.add(new ExcelExportEntity("是否签到", "isAttend", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("签到时间", "attendTimeExcel", 22));
        // Courses come from a separate, unfiltered query, so each course of the activity gets a
        // sheet entry even when its data list is empty.
        for (TrainSignUpCourse c : courseList){
            String courseId = c.getId();
            String courseName = c.getCourseName();
            // 成员列表
            List<NutMap> v = userList.stream().filter(x -> x.getString("courseId").equals(courseId)).collect(Collectors.toList());

            ExportParams userExportParams = new ExportParams();
            userExportParams.setSheetName(courseName);
            // Each sheet gets its own list object, but the entity instances are shared.
            List<ExcelExportEntity> currentEntities = new ArrayList<>(excelCommonExportEntity);
            for (NutMap userSignData : v){
                // Labels replace the booleans in the row map itself, and an unattended row's time
                // is replaced by the same label. Course ids come from the primary key, so each row
                // matches one course and is converted once.
                if(!userSignData.getBoolean("isAttend")){
                    userSignData.put("isAttend","未签到");
                    userSignData.put("attendTimeExcel","未签到");
                }else {
                    userSignData.put("isAttend","已签到");
                }
            }
            Map<String, Object> userExportMap = new HashMap<>();
            userExportMap.put("name", courseName);
            userExportMap.put("title", userExportParams);
            userExportMap.put("entity", currentEntities);
            userExportMap.put("data", v);
            sheetsList.add(userExportMap);
        }

        // Headers are set before any body bytes are written. The file name is URL-encoded so that
        // a non-ASCII activity name can go in Content-Disposition.
        try {
            // 为了让客户端浏览器弹出下载对话框
            // 对文件名进行转码
            String newFileName = activity.getActivityName() + "签到人员名单.xls";
            String fileName = "attachment;filename=" + URLEncoder.encode(newFileName, "utf-8");
            // 设置响应头字符集为utf-8
            response.setCharacterEncoding("utf-8");
            // 要保存的文件的MIME类型
            response.setContentType("application/octet-stream");
            // 设置下载和文件名的弹出框
            response.setHeader("Content-Disposition", fileName);
            // Sheets are added to one in-memory .xls workbook in course order, and a new
            // ExcelExportService fills each one from its map rows.
            HSSFWorkbook workbook = new HSSFWorkbook();
            for (Map<String,Object> map : sheetsList) {
                ExcelExportService service = new ExcelExportService();
                service.createSheetForMap(workbook,(ExportParams)map.get("title"),
                        (List< ExcelExportEntity >)map.get("entity"), (Collection<?>) map.get("data"));
            }
            // Writes the whole workbook to the response. Any exception, including getActivityName
            // on a null fetch result, is wrapped and reported by @Fail as HTTP 500.
            workbook.write(response.getOutputStream());
            workbook.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @At
    @Ok("void")
    @Fail("http:500")
    @RequiresPermissions("trainSingUp.user.activity")
    public void exportGiftPerson(@Param(value = "activityId") String activityId,
                                 HttpServletResponse response){
        // 活动
        TrainSignUpActivity activity = dao.fetch(TrainSignUpActivity.class, activityId);
        // Same query shape as the sign-in export, with receiveTime formatted instead of
        // attendTime.
        Sql sql = Sqls.create("SELECT\n" +
                "\tuc.*,\n" +
                "\tDATE_FORMAT(uc.courseStartTime, '%Y-%m-%d %H:%i:%s') as courseStartTimeExcel,\n" +
                "\tDATE_FORMAT(uc.courseEndTime, '%Y-%m-%d %H:%i:%s') as courseEndTimeExcel,\n" +
                "\tDATE_FORMAT(uc.receiveTime, '%Y-%m-%d %H:%i:%s') as receiveTimeExcel,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.sex\n" +
                "FROM\n" +
                "\ttrain_sign_up_user_course uc\n" +
                "\tleft join train_sign_up_course course on uc.courseId = course.id\n" +
                "\tleft join `user` u on u.id = uc.userId\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("uc.activityId", "=", activityId);
        // Only courses that hand out gifts with giftType 1 give rows; received rows come first,
        // newest receipt first.
        cnd.and("course.isReceiveGift", "=", true).and("course.giftType", "=", 1);
        // 已领取在前，按领取时间倒序
        cnd.desc("isReceive").desc("receiveTime");
        sql.setCondition(cnd);
        List<NutMap> userList = trainSignUpBlackListService.listMap(sql);
        // 课程列表
        List<TrainSignUpCourse> courseList = dao.query(TrainSignUpCourse.class, Cnd.where("activityId","=", activityId));

        List<Map<String, Object>> sheetsList = new ArrayList<>();

        // Same columns as the sign-in export except the last two, which show receipt status and
        // time.
        List<ExcelExportEntity> excelCommonExportEntity = new ArrayList<>();
        excelCommonExportEntity.add(new ExcelExportEntity("姓名", "username", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("工号", "loginname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("单位", "unitname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("分工会", "unionname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("性别", "sex", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("开始时间", "courseStartTimeExcel", 22));
        excelCommonExportEntity.add(new ExcelExportEntity("结束时间", "courseEndTimeExcel", 22));
        excelCommonExportEntity.add(new ExcelExportEntity("是否领取", "isReceive", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("领取时间", "receiveTimeExcel", 22));
        for (TrainSignUpCourse c : courseList){
            String courseId = c.getId();
            String courseName = c.getCourseName();
            // 成员列表
            List<NutMap> v = userList.stream().filter(x -> x.getString("courseId").equals(courseId)).collect(Collectors.toList());

            ExportParams userExportParams = new ExportParams();
            userExportParams.setSheetName(courseName);
            List<ExcelExportEntity> currentEntities = new ArrayList<>(excelCommonExportEntity);
            for (NutMap userSignData : v){
                // Same in-place label replacement as the sign-in export, using the receipt fields.
                if(!userSignData.getBoolean("isReceive")){
                    userSignData.put("isReceive","未领取");
                    userSignData.put("receiveTimeExcel","未领取");
                }else {
                    userSignData.put("isReceive","已领取");
                }
            }
            Map<String, Object> userExportMap = new HashMap<>();
            userExportMap.put("name", courseName);
            userExportMap.put("title", userExportParams);
            userExportMap.put("entity", currentEntities);
            userExportMap.put("data", v);
            sheetsList.add(userExportMap);
        }

        try {
            // 为了让客户端浏览器弹出下载对话框
            // 对文件名进行转码
            String newFileName = activity.getActivityName() + "礼品领取人员名单.xls";
            // Only the file name suffix differs from the sign-in export.
            String fileName = "attachment;filename=" + URLEncoder.encode(newFileName, "utf-8");
            // 设置响应头字符集为utf-8
            response.setCharacterEncoding("utf-8");
            // 要保存的文件的MIME类型
            response.setContentType("application/octet-stream");
            // 设置下载和文件名的弹出框
            response.setHeader("Content-Disposition", fileName);
            HSSFWorkbook workbook = new HSSFWorkbook();
            for (Map<String,Object> map : sheetsList) {
                ExcelExportService service = new ExcelExportService();
                service.createSheetForMap(workbook,(ExportParams)map.get("title"),
                        (List< ExcelExportEntity >)map.get("entity"), (Collection<?>) map.get("data"));
            }
            // Failures are wrapped in the same way and reported as HTTP 500.
            workbook.write(response.getOutputStream());
            workbook.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
