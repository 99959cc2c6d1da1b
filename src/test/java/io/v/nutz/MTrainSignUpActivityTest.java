/*
 * Runs the mobile sign-up endpoints end to end: listing activities, validating and doing a
 * sign-up, checking in by button and by QR code, signing up for one session of a course, and
 * cancelling. It also checks each refusal message of validateSignUp. Within each test the steps
 * build on the earlier ones, so their order matters.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

public class MTrainSignUpActivityTest extends AppTestBase {
    private static final String P = "mobile/trainSignUpActivity/";

    private static String msg(String user, String courseId, String... more) throws Exception {
        // Puts the courseId pair in front of the extra key/value pairs.
        String[] kv = new String[more.length + 2];
        kv[0] = "courseId";
        kv[1] = courseId;
        System.arraycopy(more, 0, kv, 2, more.length);
        return call(user, P + "validateSignUp", kv).getString("msg");
    }

    @Test
    public void listSignUpCheckInAndCancel() throws Exception {
        for (String p : List.of("trainList", "trainInfo", "activityInfo")) {
            // The mobile pages render as HTML that contains script.
            assertTrue(page("user1", P + p).contains("</script>"));
        }
        String t = type("mT", ",\"trainMobileSignColumnList\":[{\"columnName\":\"备注\",\"columnCode\":\"bz\",\"columnIndex\":1}]");
        // The first course has the cnd_female condition and two sessions. The second is signed up
        // per session, and the replace lowers each session's limit from 10 to 1.
        String id = activity("admin", "移动活动", "," + OPEN, course("两次课", t, 10, ",\"conditionStructureId\":\"cnd_female\"", "2026-12-21", "2026-12-22"),
                course("时段课", t, 10, ",\"courseIsLimitApply\":true", "2026-12-23", "2026-12-24").replace("\"courseLimitNum\":10", "\"courseLimitNum\":1"));
        // Status 2 finds the activity while its sign-up window is open, and status 3 does not.
        assertEquals("移动活动", list(data("user1", P + "pageData", "activityStatus", "2", "year", "2026", "type", "px", "id", id)).get(0).getString("activityName"));
        assertEquals(0, list(data("user1", P + "pageData", "activityStatus", "3", "id", id)).size());
        List<NutMap> cl = courses(id);
        String c1 = cl.get(0).getString("id"), c2 = cl.get(1).getString("id");

        // Null data means validation passed, so user1 meets cnd_female, unlike user2 in the next
        // test.
        assertNull(data("user1", P + "validateSignUp", "courseId", c1, "cndId", "cnd_female"));
        assertEquals("报名成功", call("user1", P + "doSignUp", "activityId", id, "courseId", c1,
                "mobileColumnsValue", "[{\"columnCode\":\"bz\",\"columnValue\":\"素食\",\"columnFormType\":\"TEXT\"}]").getString("msg"));
        // With tabIndex 1, findOne lists only the courses the user signed up for: here the one
        // course, marked isSign.
        List<NutMap> mine = ((NutMap) data("user1", P + "findOne", "id", id, "tabIndex", "1")).getList("courseList", NutMap.class);
        assertEquals(1, mine.size());
        assertTrue(mine.get(0).getBoolean("isSign"));
        assertEquals("仅限女职工报名", list(data("user1", P + "getActivityCnd", "activityId", id)).get(0).getList("conditions", NutMap.class).get(0).getString("description"));

        // One check-in record for each of the first course's two sessions.
        List<NutMap> qd = list(data("user1", P + "getQdInfoList", "activityId", id));
        assertEquals(2, qd.size());
        assertEquals("两次课", qd.get(0).getString("courseName"));
        data("user1", P + "doQd", "id", qd.get(0).getString("id"), "courseId", c1);
        // The scanned codeCourseId must match both the clicked course and the record's course. A
        // wrong code, a missing code, and a matching pair on another course (c2 for a c1 record)
        // each give their own refusal.
        assertEquals("签到失败，二维码与您当前签到信息不符", call("user1", P + "codeSign", "id", qd.get(1).getString("id"), "codeCourseId", "x", "clickCourseId", c1).getString("msg"));
        assertEquals("签到失败，没有获取到扫描信息", call("user1", P + "codeSign", "id", qd.get(1).getString("id"), "clickCourseId", c1).getString("msg"));
        assertEquals("签到失败，二维码与您当前签到信息不符", call("user1", P + "codeSign", "id", qd.get(1).getString("id"), "codeCourseId", c2, "clickCourseId", c2).getString("msg"));
        data("user1", P + "codeSign", "id", qd.get(1).getString("id"), "codeCourseId", c1, "clickCourseId", c1);
        qd = list(data("user1", P + "getQdInfoList", "activityId", id));
        // Both check-in paths set isAttend, and attendTime is filled in.
        assertTrue(qd.get(0).getBoolean("isAttend") && qd.get(1).getBoolean("isAttend") && qd.get(0).get("attendTime") != null);

        // 按时段报名：选第二时段，满后不再列出
        List<NutMap> slots = list(data("user1", P + "getCourseTimeSelectList", "courseId", c2));
        assertEquals(2, slots.size());
        // The second session starts at 10:00, since the course helper gives session i the start
        // hour 9+i.
        String slot = slots.stream().filter(o -> o.getString("text").startsWith("10:00")).findAny().get().getString("value");
        assertEquals(0, call("user1", P + "validateSourceSignUp", "activityCourseId", slot).getInt("code"));
        data("user1", P + "doSignUp", "activityId", id, "courseId", c2, "activityCourseId", slot);
        // That session's limit is 1 and user1 took it, so user2 is refused.
        assertEquals("该时间段名额已报满，请选择其他时段报名", call("user2", P + "validateSourceSignUp", "activityCourseId", slot).getString("msg"));
        // A full session no longer appears in the choice list.
        assertEquals(1, list(data("user1", P + "getCourseTimeSelectList", "courseId", c2)).size());
        assertEquals("10:00至12:00段", ((NutMap) data("user1", P + "findOne", "id", id)).getList("courseList", NutMap.class).get(1).getString("courseTimeName"));
        // 3 records: two sessions of the first course plus the one chosen session of the second.
        assertEquals(3, list(data("user1", P + "getQdInfoList", "activityId", id)).size());

        // Cancelling removes the check-in record and frees the session, which shows again in the
        // list.
        data("user1", P + "cancelSignUp", "activityId", id, "courseId", c2);
        assertEquals(2, list(data("user1", P + "getQdInfoList", "activityId", id)).size());
        assertEquals(2, list(data("user1", P + "getCourseTimeSelectList", "courseId", c2)).size());
    }

    @Test
    public void validateSignUpRefusals() throws Exception {
        String t = type("mV", ""), t2 = type("mV2", "");
        // restrictLimit 1 with typeLimitList lets a user sign up for at most one course of type t.
        String open = activity("admin", "校验活动", ",\"restrictLimit\":1,\"typeLimitList\":[{\"typeId\":\"" + t + "\",\"limitNum\":1}]," + OPEN,
                course("满员课", t, 1, ""), course("同类课", t, 5, ""), course("分工会课", t2, 5, ",\"unionLimit\":[{\"id\":\"gh1\",\"limitCount\":0}]"),
                course("候补课", t2, 1, ",\"reserveMode\":2,\"courseReservedNumber\":1", "2026-12-21"));
        List<NutMap> cl = courses(open);
        String full = cl.get(0).getString("id"), sameType = cl.get(1).getString("id"), union = cl.get(2).getString("id"), reserve = cl.get(3).getString("id");
        // Without courseId the request is refused before any other check.
        assertEquals("缺少参数", call("user1", P + "validateSignUp").getString("msg"));
        // h04 is outside the activity's scope1 range.
        assertEquals("您不在报名人员范围内", msg("h04", full));
        assertEquals("报名条件：仅限女职工报名", msg("user2", full, "cndId", "cnd_female"));
        data("user1", P + "doSignUp", "activityId", open, "courseId", full);
        assertEquals("您已报过该活动", msg("user1", full));
        // The single place of this course is taken by user1.
        assertEquals("当前报名人数已满", msg("user2", full));
        // user1 already holds one course of type t, which is the limit.
        assertTrue(msg("user1", sameType).startsWith("您选择的类型的活动已达上限"));
        // The gh1 quota is 0, so user1 is refused. user2 passes next, which shows the quota
        // applies only to gh1 members.
        assertEquals("该活动您所在的分工会名额已报满", msg("user1", union));
        assertNull(data("user2", P + "validateSignUp", "courseId", union));

        data("user1", P + "doSignUp", "activityId", open, "courseId", reserve);
        NutMap waiting = call("user2", P + "validateSignUp", "courseId", reserve);
        // One regular place plus one reserved place: the second applicant gets code 3, a
        // waiting-list sign-up.
        assertEquals(3, waiting.getInt("code"));
        assertEquals("您当前的报名为候补报名状态", waiting.getString("msg"));
        data("user2", P + "doSignUp", "activityId", open, "courseId", reserve);
        List<NutMap> users = list(data("admin", "trainSingUp/statistics/activity/registerUserList", "courseId", reserve));
        // The two sign-ups are stored with different states, 1 and 2.
        assertEquals(List.of(1, 2), users.stream().map(u -> u.getInt("state")).sorted().collect(Collectors.toList()));

        String limited = activity("admin", "限报活动", ",\"restrictLimit\":3,\"limitNum\":1," + OPEN, course("一", t, 5, ""), course("二", t2, 5, ""));
        data("user1", P + "doSignUp", "activityId", limited, "courseId", courses(limited).get(0).getString("id"));
        // After one sign-up in this activity, a second course is refused with a limit of 1.
        assertEquals("限报活动限制报1个活动，已达上限", msg("user1", courses(limited).get(1).getString("id")));

        String later = activity("admin", "未开始活动", ",\"activitySignUpStartTime\":\"2098-01-01 00:00:00\",\"activitySignUpEndTime\":\"2099-01-01 00:00:00\"", course("c", t, 5, ""));
        // Sign-up is refused before the window opens and after it closes.
        assertEquals("报名未开始", msg("user1", courses(later).get(0).getString("id")));
        String ended = activity("admin", "已结束活动", ",\"activitySignUpStartTime\":\"2000-01-01 00:00:00\",\"activitySignUpEndTime\":\"2001-01-01 00:00:00\"", course("c", t, 5, ""));
        assertEquals("报名已结束", msg("user1", courses(ended).get(0).getString("id")));
    }
}
