/*
 * Runs the admin management endpoints end to end. The tests create, read, edit, disable and delete
 * an activity and check that the edit and the delete carry through to sign-ups and check-in
 * records. Others cover list filtering by creator, mode, name and year; union quotas and the
 * history list; and the apply lists by status, with family members counted in totals.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

public class TrainSignUpActivityTest extends AppTestBase {
    private static final String M = "trainSingUp/manage/";

    private static NutMap findOne(String id) throws Exception {
        return (NutMap) data("admin", M + "activity/findOne", "id", id);
    }

    private static List<String> names(Object data) {
        // Activity names of a reply, in reply order.
        return list(data).stream().map(a -> a.getString("activityName")).collect(Collectors.toList());
    }

    @Test
    public void createFindEditDisableAndDelete() throws Exception {
        assertTrue(page("admin", M + "activity").contains("</script>"));
        assertTrue(page("admin", M + "activity/add").contains("</script>"));
        String t1 = type("aT1", ""), t2 = type("aT2", "");
        // The type limit is set on t2, and the second course carries the cnd_female condition.
        String id = activity("admin", "汇总活动", ",\"typeLimitList\":[{\"typeId\":\"" + t2 + "\",\"limitNum\":1}]," + OPEN, course("课A", t1, 10, "", "2026-12-21", "2026-12-22"),
                course("课B", t2, 10, ",\"conditionStructureId\":\"cnd_female\"", "2026-12-23"));
        NutMap one = findOne(id);
        // activityTime holds the start and end; activitySignTime starts with the sign-up window's
        // start.
        assertEquals(2, one.getList("activityTime", String.class).size());
        assertEquals("2000-01-01 00:00:00", one.getList("activitySignTime", String.class).get(0));
        List<NutMap> cl = one.getList("courseList", NutMap.class);
        NutMap a = cl.get(0);
        assertEquals("aT1", a.getString("courseTypeName"));
        // setUpCourseData lists the course's session dates.
        assertEquals(List.of("2026-12-21", "2026-12-22"), a.getList("setUpCourseData", String.class));
        // findOne returns session times as HH:mm.
        assertEquals("09:00", a.getList("courseTimeList", NutMap.class).get(0).getString("courseStartTime"));
        assertEquals(1, cl.get(1).getAs("conditionStructure", NutMap.class).getList("conditions", NutMap.class).size());

        String courseA = a.getString("id");
        // A sign-up is made before the edit so the test can check that the edit keeps it.
        data("user1", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", courseA);
        // 编辑：改课程名，删第一次上课、改第二次时间并加一次上课，报名仍指向原课程，签到记录随之同步
        a.put("courseName", "课A2");
        List<NutMap> times = a.getList("courseTimeList", NutMap.class);
        times.remove(0);
        // findOne gave HH:mm, so full date-times are rebuilt: for the remaining session, end
        // "12:00" becomes "2026-12-22 12:00:00".
        times.forEach(t -> t.put("courseStartTime", t.getString("courseDate") + " 13:00:00"));
        times.forEach(t -> t.put("courseEndTime", t.getString("courseDate") + " " + t.getString("courseEndTime") + ":00"));
        // The regex keeps only the session object between the brackets of a one-date course, which
        // gives a 2026-12-24 session from 09:00 to 11:00.
        times.add(Json.fromJson(NutMap.class, course("", "", 0, "", "2026-12-24").replaceAll(".*\\[(.*)]}", "$1")));
        a.put("courseTimeList", times);
        one.put("courseList", List.of(a, cl.get(1)));
        // The activity is sent back without the conditionStructure that findOne added.
        one.remove("conditionStructure");
        data("admin", M + "activity/doHandle", "data", Json.toJson(one));
        assertEquals(t2, findOne(id).getList("typeLimitList", NutMap.class).get(0).getString("typeId"));
        NutMap edited = findOne(id).getList("courseList", NutMap.class).get(0);
        // The edited course keeps its id, so existing sign-ups still point to it.
        assertEquals(courseA, edited.getString("id"));
        assertEquals("课A2", edited.getString("courseName"));
        assertEquals(2, edited.getList("courseTimeList", NutMap.class).size());
        // user1's check-in records follow the edited sessions: the removed one is gone, the
        // changed one moved, and the added one appears.
        assertEquals(List.of("2026-12-22 13:00:00", "2026-12-24 09:00:00"), list(data("user1", "mobile/trainSignUpActivity/getQdInfoList", "activityId", id))
                .stream().map(r -> r.getString("courseStartTime")).collect(Collectors.toList()));
        // The sign-up count survives the edit.
        assertEquals(1, data("admin", M + "activity/add/getRegisterUserCount", "courseId", courseA));

        data("admin", M + "activity/activityStatusChange", "id", id, "isDisabled", "true");
        // A disabled activity is hidden from the apply list and shows again once re-enabled.
        assertFalse(names(data("admin", M + "apply/activityData", "year", "2026")).contains("汇总活动"));
        data("admin", M + "activity/activityStatusChange", "id", id, "isDisabled", "false");
        assertTrue(names(data("admin", M + "apply/activityData", "year", "2026")).contains("汇总活动"));

        // Deleting the activity removes its sign-ups, courses, sessions, check-in records and the
        // activity itself, as the checks below confirm.
        data("admin", M + "activity/doDelete", "id", id);
        assertEquals(0, data("admin", M + "activity/add/getRegisterUserCount", "courseId", courseA));
        assertEquals(0, courses(id).size());
        assertEquals(0, list(data("admin", M + "apply/getCourseTime", "id", courseA)).size());
        assertEquals(0, list(data("user1", "mobile/trainSignUpActivity/getQdInfoList", "activityId", id)).size());
        assertEquals(0, list(data("admin", M + "activity/pageData", "activityName", "汇总活动")).size());
    }

    @Test
    public void listFiltersAndH04SeesOnlyOwnMode2() throws Exception {
        String t = type("aT3", "");
        activity("h04", "H04模式2", ",\"activityMode\":2", course("c", t, 1, ""));
        activity("h04", "H04模式1", ",\"activityMode\":1", course("c", t, 1, ""));
        activity("admin", "管理员模式2", ",\"activityMode\":2", course("c", t, 1, ""));
        // h04 sees only its own mode-2 activity, while admin sees all three.
        assertEquals(List.of("H04模式2"), names(data("h04", M + "activity/pageData", "pageSize", "100")));
        List<String> all = names(data("admin", M + "activity/pageData", "activityName", "", "pageSize", "100"));
        assertTrue(all.containsAll(List.of("H04模式2", "H04模式1", "管理员模式2")));
        // The name filter matches a part of the name, combined with the year.
        assertEquals(List.of("H04模式1"), names(data("admin", M + "activity/pageData", "activityName", "模式1", "year", "2026")));
        assertEquals(0, list(data("admin", M + "activity/pageData", "year", "2025")).size());
    }

    @Test
    public void unionQuotaAndHistory() throws Exception {
        List<NutMap> all = list(data("admin", M + "activity/add/getUnionLimit"));
        // teacherCount is 3 overall and 1 when limited to scope1.
        assertEquals(3, all.get(0).getInt("teacherCount"));
        assertEquals(1, list(data("admin", M + "activity/add/getUnionLimit", "activityScopeId", "scope1")).get(0).getInt("teacherCount"));
        String t = type("aT4", "");
        activity("admin", "历史早", ",\"activityStartTime\":\"2020-01-01 00:00:00\"", course("c", t, 1, ""));
        List<String> history = names(data("admin", M + "activity/add/getHistoricalActList"));
        // The activity with the earliest start comes last in the history list.
        assertEquals("历史早", history.get(history.size() - 1));
    }

    @Test
    public void applyListsByStatusAndCountsFamily() throws Exception {
        assertTrue(page("admin", M + "apply").contains("</script>"));
        // This type allows bringing and adding family members.
        String fam = type("aF", ",\"isBringFamily\":true,\"isAddFamily\":true");
        String id = activity("admin", "在线报名中", "," + OPEN, course("家属课", fam, 10, "", "2026-12-21", "2026-12-22"));
        activity("admin", "在线已结束", ",\"activitySignUpStartTime\":\"2000-01-01 00:00:00\",\"activitySignUpEndTime\":\"2001-01-01 00:00:00\"",
                course("c", fam, 1, ""));
        // activityType 2 lists activities open for sign-up and 3 lists ended ones.
        List<NutMap> open = list(data("admin", M + "apply/activityData", "year", "2026", "activityType", "2"));
        assertTrue(names(open).contains("在线报名中") && !names(open).contains("在线已结束"));
        // Train type px is shown as 培训.
        assertEquals("培训", open.get(0).getString("trainType"));
        List<String> ended = names(data("admin", M + "apply/activityData", "activityType", "3"));
        assertTrue(ended.contains("在线已结束") && !ended.contains("在线报名中"));

        String courseId = courses(id).get(0).getString("id");
        data("user1", "mobile/trainSignUpActivity/doSignUp", "activityId", id, "courseId", courseId,
                "mobileColumnsValue", "[{\"columnCode\":\"xdqsrs\",\"columnValue\":\"2\",\"columnFormType\":\"NUMBER\"}]");
        NutMap c = list(data("admin", M + "apply/pageData", "activityId", id, "courseTypeId", fam)).get(0);
        // 3 = the user plus the 2 family members entered in xdqsrs.
        assertEquals(3, c.getInt("hasRegisterNum"));
        // The admin did not sign up, so isSign is false.
        assertFalse(c.getBoolean("isSign"));
        assertEquals(2, c.getList("courseList", NutMap.class).size());
        assertEquals(2, list(data("admin", M + "apply/getCourseTime", "id", courseId)).size());
        data("admin", M + "type/doDelete", "id", fam);
        // With the family type deleted the family members no longer count, so the total falls from
        // 3 to 1.
        assertEquals(1, list(data("admin", M + "apply/pageData", "activityId", id)).get(0).getInt("hasRegisterNum"));
    }
}
