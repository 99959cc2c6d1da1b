/*
 * Exercises what an admin can do after users have signed up, across three admin areas: moving or
 * removing registrants and bulk-importing them from an uploaded spreadsheet, toggling the
 * blacklist and promoting reserve users, and reading statistics and spreadsheet exports. Each test
 * builds its own activity through base-class helpers and signs users up through the mobile
 * endpoints. It then checks the results through the admin endpoints as seen by "admin".
 * Spreadsheet responses are parsed with Apache POI. The import upload is a multipart request built
 * by hand in doExport, because it carries a binary workbook.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * 报名后的人员调整、用户管理（黑名单、候补）与统计，含 Excel 导入导出
 */
public class TrainSignUpAfterSignUpTest extends AppTestBase {
    /**
     * URL prefixes for the adjust, user-manage and statistics endpoints; each is joined with an
     * action name such as "pageData".
     */
    private static final String A = "trainSingUp/manage/userAdjust/", U = "trainSingUp/userManage/", S = "trainSingUp/statistics/activity/";

    /**
     * Fetches the path as admin and parses the raw response bytes; WorkbookFactory works out the
     * workbook format from the content.
     */
    private static Workbook excel(String path) throws Exception {
        return WorkbookFactory.create(new ByteArrayInputStream(send("admin", path).body()));
    }

    /**
     * Throws if the row or cell is absent, and works only for string cells.
     */
    private static String cell(Sheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    /**
     * Sorting makes the assertions independent of the order the server returns rows in.
     */
    private static List<String> loginnames(Object data) {
        return list(data).stream().map(u -> u.getString("loginname")).sorted().collect(Collectors.toList());
    }

    /**
     * loginCourse is read as (login, course name) pairs, so an odd length fails at loginCourse[i +
     * 1]; e.g. ("user2","调二","h04","调二") fills rows 1 and 2, and the name column stays empty. The
     * returned map is the parsed JSON reply, whose "data" holds the import's flag and errors.
     */
    private static NutMap doExport(String activityId, String... loginCourse) throws Exception {
        Workbook wb = new XSSFWorkbook();
        Row head = wb.createSheet().createRow(0);
        head.createCell(0).setCellValue("姓名");
        head.createCell(1).setCellValue("工号");
        head.createCell(2).setCellValue("分活动/培训班名称");
        for (int i = 0; i < loginCourse.length; i += 2) {
            // i steps by 2, so i / 2 + 1 gives data rows 1, 2, … under the header row.
            Row row = wb.getSheetAt(0).createRow(i / 2 + 1);
            row.createCell(1).setCellValue(loginCourse[i]);
            row.createCell(2).setCellValue(loginCourse[i + 1]);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Every part starts with "--" plus the boundary "b0" declared in the Content-Type header,
        // and the body ends with "--b0--".
        String b = "--b0";
        for (String[] f : new String[][]{{"activityId", activityId}, {"isSingle", "false"}}) {
            body.writeBytes((b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes());
        }
        body.writeBytes((b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.xlsx\"\r\n\r\n").getBytes());
        // The workbook's binary bytes go straight into the file part, with no part Content-Type
        // header.
        wb.write(body);
        // The CRLF ends the file bytes before the closing delimiter.
        body.writeBytes(("\r\n" + b + "--\r\n").getBytes());
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + A + "doExport")).header("Content-Type", "multipart/form-data; boundary=b0")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:123456".getBytes()))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return Json.fromJson(NutMap.class, HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Covers listing registrants, moving and deleting one, the import template, and imports that
     * fail and then succeed.
     */
    @Test
    public void adjustAndImportRegistrants() throws Exception {
        assertTrue(page("admin", A).contains("</script>"));
        String t = type("sT", "");
        String id = activity("admin", "调整活动", "," + OPEN, course("调一", t, 9, "", "2026-12-21"), course("调二", t, 9, "", "2026-12-22", "2026-12-23"));
        String c1 = courses(id).get(0).getString("id"), c2 = courses(id).get(1).getString("id");
        data("user1", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", c1);
        data("user2", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", c1);
        assertTrue(list(data("admin", A + "activityList", "year", "2026")).stream().anyMatch(a -> id.equals(a.getString("id"))));
        assertEquals(2, list(data("admin", A + "pageData", "activityId", id)).get(0).getInt("registerNum"));
        assertEquals(2, list(data("admin", A + "getCourse", "activityId", id)).get(0).getInt("registerNum"));
        assertEquals(List.of("user2"), loginnames(data("admin", A + "registerUserList", "courseId", c1, "unionId", "gh2")));
        assertEquals(List.of("user1"), loginnames(data("admin", A + "registerUserList", "courseId", c1, "unitId", "unit1", "searchName", "张", "searchKeyword", "user1")));

        data("admin", A + "adjust", "activityId", id, "oldCourseId", c1, "newCourseId", c2, "userId", "u_user2");
        assertEquals(List.of("user2"), loginnames(data("admin", A + "registerUserList", "courseId", c2)));
        List<NutMap> qd = list(data("user2", "mobile/trainSignUpActivity/getQdInfoList", "activityId", id));
        assertEquals(List.of(c2, c2), qd.stream().map(r -> r.getString("courseId")).collect(Collectors.toList()));
        // Empties c2 again, so the import checks below start from zero registrants.
        data("admin", A + "deleteSignUser", "activityId", id, "courseId", c2, "userId", "u_user2");
        assertEquals(0, list(data("admin", A + "registerUserList", "courseId", c2)).size());

        Sheet temp = excel(A + "downLoadTemp").getSheetAt(0);
        assertEquals(List.of("姓名", "工号", "分活动/培训班名称"), List.of(cell(temp, 0, 0), cell(temp, 0, 1), cell(temp, 0, 2)));
        // getLastCellNum is one past the last cell index, so 2 means columns 0 and 1.
        assertEquals(2, excel(A + "downLoadTemp?isSingle=true").getSheetAt(0).getRow(0).getLastCellNum());

        // One valid row plus an unknown course and an unknown login; the two error messages are
        // expected in row order.
        NutMap bad = (NutMap) doExport(id, "user2", "调二", "h04", "没有的课", "nobody", "调二").get("data");
        assertEquals("error", bad.getString("flag"));
        assertEquals(List.of("分活动/培训班名称有误", "工号不存在"), bad.getList("data", NutMap.class).stream().map(e -> e.getString("errMsg")).collect(Collectors.toList()));
        // The valid user2 row was not stored either, so a single bad row keeps the whole batch
        // out.
        assertEquals(0, list(data("admin", A + "registerUserList", "courseId", c2)).size());
        assertEquals("success", ((NutMap) doExport(id, "user2", "调二", "h04", "调二").get("data")).getString("flag"));
        assertEquals(List.of("h04", "user2"), loginnames(data("admin", A + "registerUserList", "courseId", c2)));
    }

    /**
     * Covers sorting and blacklist toggling, promotion from the reserve list, sign-in, and the
     * sign and gift exports.
     */
    @Test
    public void blacklistWaitingListAndExports() throws Exception {
        assertTrue(page("admin", U).contains("</script>"));
        String t = type("bT", "");
        String id = activity("admin", "候补活动", "," + OPEN, course("候补", t, 1, ",\"reserveMode\":2,\"courseReservedNumber\":1,\"isReceiveGift\":true", "2026-12-21"));
        String c = courses(id).get(0).getString("id");
        data("user1", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", c);
        data("user2", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", c);

        List<NutMap> rows = list(data("admin", U + "pageData", "activityId", id, "pageOrderName", "u.loginname", "pageOrderBy", "desc"));
        assertEquals(List.of("user2", "user1"), rows.stream().map(r -> r.getString("loginname")).collect(Collectors.toList()));
        assertFalse(rows.get(0).getBoolean("isBlack"));
        data("admin", U + "doHandleUser", "userId", "u_user2");
        assertTrue(list(data("admin", U + "pageData", "courseId", c, "year", "2026", "userKeyWord", "user2")).get(0).getBoolean("isBlack"));
        data("admin", U + "doHandleUser", "userId", "u_user2");
        assertFalse(list(data("admin", U + "pageData", "courseId", c, "userKeyWord", "user2")).get(0).getBoolean("isBlack"));

        assertEquals(List.of("user2"), loginnames(data("admin", U + "getReserveUser", "courseId", c)));
        // u_h04 is not on the reserve list, so of the two ids chosen only one counts and nothing
        // is promoted; call is used because the message is checked here.
        assertEquals("您选择了2位，未签到人员只有1位", call("admin", U + "reserveSingUp", "ids", "u_user2", "ids", "u_h04", "courseId", c).getString("msg"));
        data("admin", U + "reserveSingUp", "ids", "u_user2", "courseId", c);
        // Sorting the states lets the check ignore row order.
        assertEquals(List.of(3, 4), list(data("admin", S + "registerUserList", "courseId", c)).stream().map(u -> u.getInt("state")).sorted().collect(Collectors.toList()));

        String qdId = list(data("user2", "mobile/trainSignUpActivity/getQdInfoList", "activityId", id)).get(0).getString("id");
        data("user2", "mobile/trainSignUpActivity/doQd", "id", qdId, "courseId", c);
        // findAny().get() throws if no attendance record exists for this activity.
        assertTrue(list(data("admin", U + "attendClassRecord", "userId", "u_user2")).stream().filter(r -> id.equals(r.getString("activityId")))
                .findAny().get().getBoolean("isAttend"));

        // user1 is redirected from every export; the path is used as the assertion message so a
        // failure names the endpoint.
        for (String p : List.of(A + "doExport", U + "exportSignPerson", U + "exportGiftPerson")) {
            assertEquals(p, 302, send("user1", p).statusCode());
        }
        // Each sheet is named after its course; column 7 holds the sign-in state, with one
        // signed-in row and one not.
        Sheet sign = excel(U + "exportSignPerson?activityId=" + id).getSheet("候补");
        assertEquals("是否签到", cell(sign, 0, 7));
        assertEquals(List.of("已签到", "未签到"), List.of(cell(sign, 1, 7), cell(sign, 2, 7)));
        Sheet gift = excel(U + "exportGiftPerson?activityId=" + id).getSheet("候补");
        assertEquals("未领取", cell(gift, 1, 7));
    }

    /**
     * Covers the statistics views after one user signs in, plus the zip of per-group sign-up
     * workbooks.
     */
    @Test
    public void statisticsAndZipExport() throws Exception {
        assertTrue(page("admin", S).contains("</script>"));
        String t = type("zT", ",\"trainMobileSignColumnList\":[{\"columnName\":\"备注\",\"columnCode\":\"bz\",\"columnFormType\":\"TEXT\",\"columnIndex\":1}]");
        String id = activity("admin", "统计活动", "," + OPEN, course("东课", t, 5, ",\"campus\":\"东校区\"", "2026-12-21"), course("西课", t, 5, "", "2026-12-22"));
        String c1 = courses(id).get(0).getString("id"), c2 = courses(id).get(1).getString("id");
        data("user1", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", c1,
                "mobileColumnsValue", "[{\"columnCode\":\"bz\",\"columnValue\":\"素食\",\"columnFormType\":\"TEXT\"}]");
        data("user2", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", c2);
        String qdId = list(data("user1", "mobile/trainSignUpActivity/getQdInfoList", "activityId", id)).get(0).getString("id");
        data("user1", "mobile/trainSignUpActivity/doQd", "id", qdId, "courseId", c1);

        assertTrue(list(data("admin", S + "activityList", "year", "2026")).stream().anyMatch(a -> id.equals(a.getString("id"))));
        assertEquals(1, list(data("admin", S + "pageData", "activityId", id)).get(0).getInt("attendNum"));
        assertEquals("素食", list(data("admin", S + "registerUserList", "courseId", c1)).get(0).getString("bz"));
        assertEquals("bz", list(data("admin", S + "getTaleColumnInfo", "courseId", c1)).get(0).getString("columnCode"));
        NutMap session = list(data("admin", S + "getSignInfo", "courseId", c1)).get(0);
        assertEquals(List.of(1, 1), List.of(session.getInt("total"), session.getInt("attendNum")));

        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(send("admin", S + "exportSignUser?activityId=" + id).body()));
        List<String> names = new java.util.ArrayList<>();
        // getNextEntry moves to each entry in turn, and readAllBytes then reads only that entry's
        // data.
        for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            names.add(e.getName());
            Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0);
            // Only the campus workbook is checked cell by cell: headers sit on row 1 and user1's
            // row on row 2.
            if (e.getName().startsWith("东")) {
                assertEquals("东课", sheet.getSheetName());
                assertEquals(List.of("姓名", "报名状态", "备注"), List.of(cell(sheet, 1, 0), cell(sheet, 1, 7), cell(sheet, 1, 8)));
                assertEquals(List.of("张三", "正常报名", "素食"), List.of(cell(sheet, 2, 0), cell(sheet, 2, 7), cell(sheet, 2, 8)));
            }
        }
        assertEquals(List.of("东校区报名人员.xlsx", "报名人员.xlsx"), names.stream().sorted().collect(Collectors.toList()));
    }
}
