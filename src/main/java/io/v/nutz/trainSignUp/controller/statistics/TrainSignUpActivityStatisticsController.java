/*
 * Serves an activity sign-up statistics page and its JSON data, and exports an activity's sign-ups
 * as a zip of Excel workbooks. Most JSON endpoints pass a course or activity id straight to the
 * statistics service. The activity list and the export query the Dao directly. The export loads
 * every sign-up row once, groups rows by campus and then by course, and writes one workbook per
 * campus with one sheet per course. The zip is streamed into the HTTP response as each campus
 * finishes.
 */
package io.v.nutz.trainSignUp.controller.statistics;

import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.afterturn.easypoi.excel.export.ExcelExportService;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainMobileSignColumn;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityStatisticsService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报名统计
 */
@IocBean
@At("/platform/trainSingUp/statistics/activity")
public class TrainSignUpActivityStatisticsController {
    private static final Logger log = LoggerFactory.getLogger(TrainSignUpActivityStatisticsController.class);

    /**
     * Its listMap runs the export's raw SQL and returns each row as a NutMap.
     */
    @Inject
    private TrainSignUpActivityService trainSignUpActivityManageService;

    @Inject
    private TrainSignUpActivityStatisticsService trainSignUpActivityStatisticsService;

    @Inject
    private Dao dao;

    /**
     * Only renders the Beetl page; the page data comes from the JSON endpoints below.
     */
    @At("")
    @RequiresPermissions("trainSingUp.statistics.activity")
    @Ok("beetl:/platform/trainSingUp/statistics/activity.html")
    public void index() {
    }

    /**
     * 分页
     * @param pageForm 分页参数
     * @param activityId 活动id
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.statistics.activity")
    public Object pageData(
            PageForm pageForm,
            @Param(value = "activityId") String activityId
    ) {
        // The paging form and the optional activity id are passed through unchanged.
        return trainSignUpActivityStatisticsService.pageData(pageForm, activityId);
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.statistics.activity")
    public Object activityList(
            @Param(value="year") Integer year) {

        // Starts with the optional year and the enabled-only filter, then may narrow further by
        // role before sorting.
        Cnd cnd = Cnd.NEW();
        // andEX drops this condition when year is null, so an omitted year lists enabled
        // activities of all years.
        cnd.andEX("year","=", year);
        cnd.andEX("isDisabled","=", false);

        // 拥有H04角色且非sysadmin/A06时，只查本人创建的模式2活动
        if(ShiroUtil.hasRole("H04") && !ShiroUtil.hasAnyRoles("sysadmin, A06")){
            cnd.and("activityMode", "=", 2).and("opBy","=", ShiroUtil.getPlatformUid());
        }

        cnd.desc("activityStartTime");
        // Newest activity start time comes first.
        return dao.query(TrainSignUpActivity.class, cnd);
    }

    /**
     *
     * @param courseId 课程Id
     */
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.statistics.activity")
    public Object registerUserList(
            @Param(value = "courseId") String courseId
    ){
        // Returns whatever the service builds for one course's registrants.
        return trainSignUpActivityStatisticsService.registerUserList(courseId);
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.statistics.activity")
    public Object getTaleColumnInfo(
            @Param(value = "courseId") String courseId
    ){
        // Delegates to getTaleColumnInfo in the service.
        return trainSignUpActivityStatisticsService.getTaleColumnInfo(courseId);
    }

    @At
    @ViReturn
    @Ok("json:full")
    @RequiresPermissions("trainSingUp.statistics.activity")
    public Object getSignInfo(
            @Param(value = "courseId") String courseId
    ){
        // Delegates to getSignInfo in the service.
        return trainSignUpActivityStatisticsService.getSignInfo(courseId);
    }

    @At
    @Ok("void")
    @RequiresPermissions("trainSingUp.statistics.activity")
    public void exportSignUser(
            @Param(value = "activityId") String activityId,
            HttpServletResponse response)
            throws IOException {

        // Headers must be set before the zip is written to the response stream. The file name is
        // URL-encoded as UTF-8 so the non-ASCII name survives in the header.
        response.setContentType("application/octet-stream");
        response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode("报名人员.zip", "UTF-8"));

        // The mobile column prefers the number stored on the sign-up and falls back to the user's
        // profile number when it is null. FIELD sorts state 1 first, then 3, 2 and 4. Within a
        // state, rows are ordered by union id and then unit id, both descending.
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "\tts.*,\n" +
                "\tCONCAT(DATE_FORMAT(ac.courseStartTime, '%H:%i:%s'),'至',DATE_FORMAT(ac.courseEndTime, '%H:%i:%s')) AS courseTime,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.unitname,\n" +
                "\tu.unionname,\n" +
                "\tu.sex,\n" +
                "\tif(ts.mobile is null, u.mobile, ts.mobile) as mobile,\n" +
                "\tu.birthday,\n" +
                "\ttsc.courseName,\n" +
                "\ttsc.campus,\n" +
                "\tts.state\n" +
                "FROM\n" +
                "\ttrain_sign_up_user ts\n" +
                "\tleft join train_sign_up_activity_course ac on ts.activityCourseId = ac.id\n" +
                "\tleft join `user` u on u.id = ts. userId\n" +
                "\tleft join train_sign_up_course tsc on tsc.id = ts.courseId\n" +
                "WHERE\n" +
                "\tts.activityId = @activityId\n" +
                "ORDER BY FIELD( ts.state, 1, 3, 2, 4 ),u.unionid desc, u.unitid desc\n" +
                "");

        sql.setParam("activityId", activityId);
        List<NutMap> userList =  trainSignUpActivityManageService.listMap(sql);
        // Turns the numeric state into the label shown in the 报名状态 column. Any other state leaves
        // stateName unset, so that cell stays empty.
        userList.forEach(item->{
            if (item.getInt("state") == 1) {
                item.setv("stateName","正常报名");
            } else if (item.getInt("state") == 2) {
                item.setv("stateName","候补报名");
            } else if (item.getInt("state") == 3) {
                item.setv("stateName","正常报名（候补）");
            } else if (item.getInt("state") == 4) {
                item.setv("stateName","无效报名（缺席）");
            }
        });

        // These eight columns are shared by every course sheet. Each key names a field in the row
        // maps.
        List<ExcelExportEntity> excelCommonExportEntity = new ArrayList<>();
        excelCommonExportEntity.add(new ExcelExportEntity("姓名", "username", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("工号", "loginname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("单位", "unitname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("分工会", "unionname", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("性别", "sex", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("手机号", "mobile", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("报名时间", "signUpTime", 20));
        excelCommonExportEntity.add(new ExcelExportEntity("报名状态", "stateName", 20));

        List<TrainSignUpCourse> courseList = dao.query(TrainSignUpCourse.class, Cnd.where("activityId","=",activityId));
        // Course id to course, used to resolve each courseId group into its name and course type.
        Map<String, TrainSignUpCourse> courseMap = courseList.stream()
                .collect(Collectors.toMap(o -> o.getId(), o -> o));
        /** 按照校区分组 */
        Map<String, List<NutMap>> campus = userList.stream().collect(Collectors.groupingBy(o -> o.getString("campus", "")));

        // Every campus workbook becomes one entry in this single zip stream over the response.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
        campus.forEach((key,value) -> {
            /** 按照课程分组 */
            Map<String, List<NutMap>> userListMap = value.stream().collect(Collectors.groupingBy(v -> v.getString("courseId")));

            // A new workbook per campus, so each zip entry holds only that campus's course sheets.
            Workbook workbook = new XSSFWorkbook();

            userListMap.forEach((k,v) -> {
                TrainSignUpCourse course =  courseMap.get(k);

                // The course type decides the extra sign-up columns. fetchLinks fills its column
                // list sorted by columnIndex, which sets their order in the sheet.
                TrainSignUpType trainSignUpType = ObjectUtil.defaultIfNull(dao.fetch(TrainSignUpType.class,Cnd.where("id","=", course.getCourseType())), new TrainSignUpType());
                dao.fetchLinks(trainSignUpType, "^trainMobileSignColumnList$", Cnd.NEW().asc("columnIndex"));

                // A new export service is created for each sheet.
                ExcelExportService service = new ExcelExportService();

                ExportParams userExportParams = new ExportParams();
                // The course name serves as both sheet title and sheet name.
                userExportParams.setTitle(course.getCourseName());
                userExportParams.setSheetName(course.getCourseName());
                userExportParams.setType(ExcelType.XSSF);

                // The shared list is copied so one course's extra columns don't pile onto the next
                // course's sheet.
                List<ExcelExportEntity> currentEntities = new ArrayList<ExcelExportEntity>();
                currentEntities.addAll(excelCommonExportEntity);
                /** 列扩展 根据课程类型 */
                List<TrainMobileSignColumn> trainMobileSignColumnList = trainSignUpType.getTrainMobileSignColumnList();
                if (trainMobileSignColumnList != null && trainMobileSignColumnList.size() > 0) {
                    trainMobileSignColumnList.forEach(item -> {
                        currentEntities.add(new ExcelExportEntity(item.getColumnName(), item.getColumnCode(), 20));
                    });
                }

                /** 报名人员扩展数据 */
                for (NutMap userSignData : v) {
                    // mobileColumnsValue is a JSON list of objects holding columnCode, columnValue
                    // and columnFormType. Each non-FILE entry becomes a row key named by its
                    // columnCode, which the matching extension column then reads. For example,
                    // {columnCode:"a", columnValue:"x", columnFormType:"TEXT"} fills column "a"
                    // with "x". Entries whose columnFormType is FILE or null are left out.
                    String mobileColumnsValueStr = userSignData.getString("mobileColumnsValue");
                    if (StrUtil.isNotBlank(mobileColumnsValueStr)) {
                        List<NutMap> mobileColumnsValue = Json.fromJsonAsList(NutMap.class, mobileColumnsValueStr);
                        for (NutMap cv : mobileColumnsValue) {
                            if (cv.getString("columnFormType")!=null && !cv.getString("columnFormType").equals("FILE")) {
                                userSignData.addv(cv.getString("columnCode"), cv.getString("columnValue"));
                            }
                        }
                    }
                }

                // Adds one sheet for this course to the campus workbook, built from the rows of
                // that course.
                service.createSheetForMap(workbook, userExportParams, currentEntities, v);
            });

            try {
                // The entry name is the campus value followed by a fixed suffix. Entries are
                // written in the map's iteration order.
                zipOutputStream.putNextEntry(new ZipEntry(key + "报名人员.xlsx"));
                workbook.write(zipOutputStream);
                // Closes this campus entry before the next one starts. flushBuffer then sends what
                // has been written so far to the client.
                zipOutputStream.closeEntry();
                response.flushBuffer();
            } catch (IOException e) {
                // A write failure for one campus ends the export, so the caller sees it fail.
                throw new UncheckedIOException(e);
            }
        });

        zipOutputStream.flush();
        // Closing writes the zip's central directory and ends the response stream. Without this
        // step the downloaded archive could not be opened.
        zipOutputStream.close();

    }



}
