/*
 * Runs the training sign-up flow. It saves an activity with its courses, sessions and type limits,
 * reads the activity back as nested maps, lists activities for mobile, and checks whether the
 * current user may still sign up. Those checks cover course capacity, union quota, per-type or
 * per-activity limits and condition sets. A sign-up is stored with one attendance row per session,
 * and attendance can be marked. Many methods read the current user from ShiroUtil, and writes
 * across several tables run inside Trans.exec so that they commit or roll back together.
 */
package io.v.nutz.trainSignUp.service;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.data.model.MatchCondition;
import io.v.nutz.data.model.MatchConditionStructure;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpType;
import io.v.nutz.trainSignUp.models.TrainSignUpTypeLimit;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.models.TrainSignUpUserCourse;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.trans.Trans;

@IocBean(args = {"refer:dao"})
public class TrainSignUpActivityService extends BaseService<TrainSignUpActivity> {

    public TrainSignUpActivityService(Dao dao) {
        super(dao);
    }

    /**
     * 新增活动及其课程、上课时间、类型限制
     *
     * @param opBy 创建人，为空时取当前登录用户
     */
    public void add(TrainSignUpActivity activity, String opBy) {
        activity.setOpBy(opBy);
        // The activity is inserted first so that @Prev has generated its id before saveChildren
        // stamps that id on every child.
        Trans.exec(() -> {
            dao().insert(activity);
            saveChildren(activity);
        });
    }

    /**
     * 更新活动；课程与上课时间按 id 保留，报名记录仍指向原课程
     */
    public void edit(TrainSignUpActivity activity) {
        Trans.exec(() -> {
            // Null fields of the submitted activity keep their stored values. In the same way, a
            // null courseList or typeLimitList leaves those child rows untouched.
            dao().updateIgnoreNull(activity);
            saveChildren(activity);
        });
    }

    /**
     * 保存提交的课程（含上课时间）与类型限制；未提交的部分保持不变
     */
    private void saveChildren(TrainSignUpActivity activity) {
        String activityId = activity.getId();
        // A submitted list replaces every stored limit of the activity; an empty list simply
        // deletes them all. Ids are cleared so that each insert receives a new UUID.
        if (activity.getTypeLimitList() != null) {
            dao().clear(TrainSignUpTypeLimit.class, Cnd.where("activityId", "=", activityId));
            activity.getTypeLimitList().forEach(l -> {
                l.setId(null);
                l.setActivityId(activityId);
                dao().insert(l);
            });
        }
        List<TrainSignUpCourse> courseList = activity.getCourseList();
        // Without a course list nothing else changes, including sessions and attendance rows.
        if (courseList == null) {
            return;
        }
        List<TrainSignUpActivityCourse> timeList = new ArrayList<>();
        for (int i = 0; i < courseList.size(); i++) {
            TrainSignUpCourse course = courseList.get(i);
            course.setActivityId(activityId);
            // A missing or zero order number takes the course's 1-based position, so the third
            // course in the list gets 3.
            if (course.getOrderNum() == null || course.getOrderNum() == 0) {
                course.setOrderNum(i + 1);
            }
            // Updates the course if its id is stored and inserts it otherwise; this must run
            // before the sessions, which read course.getId().
            save(course, course.getId());
            if (course.getCourseTimeList() != null) {
                course.getCourseTimeList().forEach(t -> {
                    t.setActivityId(activityId);
                    t.setCourseId(course.getId());
                    // Every submitted session is collected so that the cleanup below keeps it.
                    timeList.add(t);
                    saveTime(course, t);
                });
            }
        }
        // 删除已移除的课程、上课时间及其报名
        List<String> courseIds = courseList.stream().map(TrainSignUpCourse::getId).collect(Collectors.toList());
        Cnd removedCourses = Cnd.where("activityId", "=", activityId);
        Cnd removedUsers = Cnd.where("activityId", "=", activityId);
        // With an empty list the conditions keep only the activity filter, so every course and
        // sign-up of the activity is deleted.
        if (!courseIds.isEmpty()) {
            removedCourses.and("id", "not in", courseIds);
            removedUsers.and("courseId", "not in", courseIds);
        }
        dao().clear(TrainSignUpCourse.class, removedCourses);
        // Sign-ups are removed by courseId, so only sign-ups to courses missing from the
        // submission are deleted.
        dao().clear(TrainSignUpUser.class, removedUsers);
        List<String> timeIds = timeList.stream().map(TrainSignUpActivityCourse::getId).collect(Collectors.toList());
        Cnd removedTime = Cnd.where("activityId", "=", activityId);
        Cnd removedRows = Cnd.where("activityId", "=", activityId);
        // Only sessions submitted in this call survive, so a course sent without courseTimeList
        // loses its stored sessions and their attendance rows. If no session is submitted at all,
        // everything in the activity is removed.
        if (!timeIds.isEmpty()) {
            removedTime.and("id", "not in", timeIds);
            removedRows.and("activityCourseId", "not in", timeIds);
        }
        dao().clear(TrainSignUpActivityCourse.class, removedTime);
        // 签到记录随上课时间删除（含已移除课程的）
        dao().clear(TrainSignUpUserCourse.class, removedRows);
    }

    /**
     * 保存上课时间并同步签到记录：已有时段更新时间，新增时段（非按时段报名的课程）为每个报名生成记录
     */
    private void saveTime(TrainSignUpCourse course, TrainSignUpActivityCourse t) {
        // For an existing session, its new times are copied into every attendance row that points
        // at it. For a new session on a course without per-session sign-up, one row is inserted
        // for each current sign-up to the course. A new session on a per-session course gets no
        // rows, because users pick sessions when they sign up.
        if (save(t, t.getId())) {
            dao().update(TrainSignUpUserCourse.class, Chain.make("courseStartTime", t.getCourseStartTime())
                    .add("courseEndTime", t.getCourseEndTime()), Cnd.where("activityCourseId", "=", t.getId()));
        } else if (!Boolean.TRUE.equals(course.getCourseIsLimitApply())) {
            dao().query(TrainSignUpUser.class, Cnd.where("courseId", "=", course.getId()))
                    .forEach(u -> dao().insert(userCourse(course, t, u.getUserId())));
        }
    }

    /**
     * @return 是否为已有记录（更新）
     */
    private boolean save(Object obj, String id) {
        // A blank id, or an id that is not in the table, leads to an insert; either way one fetch
        // query is spent per object.
        if (StrUtil.isNotBlank(id) && dao().fetch(obj.getClass(), id) != null) {
            dao().update(obj);
            return true;
        }
        dao().insert(obj);
        return false;
    }

    public void updateActivityStatus(TrainSignUpActivity activity) {
        // Only isDisabled is written, so any other field on the submitted activity is ignored.
        dao().update(TrainSignUpActivity.class, Chain.make("isDisabled", activity.getIsDisabled()),
                Cnd.where("id", "=", activity.getId()));
    }

    /**
     * 活动详情，courseList 为课程（courseTimeList 上课时间，isSign 当前用户是否已报名），typeLimitList 为类型限制
     *
     * @param courseCnd 课程的附加条件，可为空
     */
    public NutMap findOne(String id, Cnd courseCnd) {
        NutMap dataMap = Lang.obj2nutmap(dao().fetch(TrainSignUpActivity.class, id));
        Cnd cnd = courseCnd == null ? Cnd.NEW() : courseCnd;
        // The caller's Cnd is changed in place: the activity filter and the ascending orderNum
        // sort are added to it.
        cnd.and("activityId", "=", id).asc("orderNum");
        List<NutMap> courseList = new ArrayList<>();
        for (TrainSignUpCourse course : dao().query(TrainSignUpCourse.class, cnd)) {
            NutMap c = Lang.obj2nutmap(course);
            // One session query and one sign-up count run for each course, so the cost grows with
            // the number of courses.
            List<TrainSignUpActivityCourse> times = dao().query(TrainSignUpActivityCourse.class,
                    Cnd.where("courseId", "=", course.getId()).asc("courseStartTime"));
            c.put("courseTimeList", times.stream().map(Lang::obj2nutmap).collect(Collectors.toList()));
            // isSign is computed for the current user, so the same activity yields different maps
            // for different callers.
            c.put("isSign", isSignCourseByUser(course.getId(), ShiroUtil.getUserId()));
            courseList.add(c);
        }
        dataMap.put("courseList", courseList);
        dataMap.put("typeLimitList", dao().query(TrainSignUpTypeLimit.class, Cnd.where("activityId", "=", id)));
        return dataMap;
    }

    /**
     * 移动端活动列表：启用的活动，activityStatus 2 报名中、3 报名已结束
     */
    public Pagination mPageData(PageForm pageForm, Integer year, int activityStatus, String type, String id) {
        Cnd cnd = Cnd.where("isDisabled", "=", false);
        // andEX skips a condition whose value is null or empty, so a null year, type or id leaves
        // that filter off.
        cnd.andEX("year", "=", year).andEX("trainType", "=", type).andEX("id", "=", id);
        // Any other status value, such as 1, applies no time filter. The bounds use the database
        // clock and are strict, so a window that starts exactly at now() is not yet open.
        if (activityStatus == 2) {
            cnd.and(new Static("now() > activitySignUpStartTime and now() < activitySignUpEndTime"));
        } else if (activityStatus == 3) {
            cnd.and(new Static("now() > activitySignUpEndTime"));
        }
        cnd.desc("activityStartTime");
        return pageData(pageForm, cnd);
    }

    public boolean isSignCourseByUser(String courseId, String userId) {
        return dao().count(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId).and("userId", "=", userId)) > 0;
    }

    /**
     * 报名人数（按类型规则计入本人和家属）加上本次报名是否超出课程人数与候补名额
     */
    public boolean isSignFull(String courseId, Integer currentFamilyNumber) {
        TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);
        TrainSignUpType type = fetchType(course.getCourseType());
        List<TrainSignUpUser> users = dao().query(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId));
        // Waitlist seats count only when reserveMode is 2. For example, 20 seats plus 5 reserved
        // gives 25; with 24 people already counted, a new sign-up that counts 2 makes 26, which is
        // over 25, so the course is full.
        int capacity = course.getCoursePeopleNumber() + (course.getReserveMode() == 2 ? course.getCourseReservedNumber() : 0);
        return countPeople(type, users) + newPeople(type, currentFamilyNumber) > capacity;
    }

    /**
     * 课程类型；类型已删除时按默认类型（本人计入人数）
     */
    public TrainSignUpType fetchType(String typeId) {
        // The fallback type keeps its defaults, selfAddFamily true and both family flags false, so
        // every sign-up under it counts as 1.
        return ObjectUtil.defaultIfNull(dao().fetch(TrainSignUpType.class, typeId), new TrainSignUpType());
    }

    /**
     * 报名人数：selfAddFamily 时计入本人，isBringFamily 且 isAddFamily 时计入家属人数（xdqsrs 列）
     */
    private int countPeople(TrainSignUpType type, List<TrainSignUpUser> users) {
        int num = 0;
        for (TrainSignUpUser user : users) {
            // The family size comes from the answer whose columnCode is xdqsrs. A sign-up with no
            // answers, or without that column, counts as having no family.
            NutMap family = Lang.isEmpty(user.getMobileColumnsValue()) ? null : user.getMobileColumnsValue().stream()
                    .filter(o -> "xdqsrs".equals(o.getString("columnCode"))).findAny().orElse(null);
            // Each sign-up adds newPeople for its own family size; for example, under a type that
            // adds family, sign-ups with 0 and 2 family members give 1 + 3 = 4.
            num += newPeople(type, family == null ? null : family.getInt("columnValue"));
        }
        return num;
    }

    private int newPeople(TrainSignUpType type, Integer familyNumber) {
        int num = type.getSelfAddFamily() ? 1 : 0;
        // Family is added only when both isBringFamily and isAddFamily are true and a size was
        // given. With selfAddFamily false and a family of 3, the result is 3.
        if (type.getIsBringFamily() && type.getIsAddFamily() && familyNumber != null) {
            num += familyNumber;
        }
        return num;
    }

    /**
     * 当前用户是否还可报名：restrictLimit 为 3 时整个活动限报 limitNum 个，否则按课程类型的限制
     */
    public boolean isSignCourse(String courseId, String activityId) {
        TrainSignUpActivity activity = dao().fetch(TrainSignUpActivity.class, activityId);
        Cnd mine = Cnd.where("activityId", "=", activityId).and("userId", "=", ShiroUtil.getUserId());
        if (activity.getRestrictLimit() == 3) {
            // In per-activity mode every sign-up of the user in this activity counts, whatever its
            // course, type or state.
            return dao().count(TrainSignUpUser.class, mine) < activity.getLimitNum();
        }
        TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);
        TrainSignUpTypeLimit limit = dao().fetch(TrainSignUpTypeLimit.class,
                Cnd.where("activityId", "=", activityId).and("typeId", "=", course.getCourseType()));
        if (limit == null) {
            // No limit row for the course's type means that type has no cap.
            return true;
        }
        // The join counts only the user's sign-ups to courses of the same type as this course.
        // With a limit of 2 and two such sign-ups, the method returns false.
        Sql sql = Sqls.create("select count(1) from train_sign_up_user u join train_sign_up_course c on c.id = u.courseId"
                + " where u.activityId = @activityId and u.userId = @userId and c.courseType = @typeId");
        sql.setParam("activityId", activityId).setParam("userId", ShiroUtil.getUserId()).setParam("typeId", course.getCourseType());
        sql.setCallback(Sqls.callback.integer());
        dao().execute(sql);
        return sql.getInt() < limit.getLimitNum();
    }

    /**
     * 当前用户所在分工会在该课程的名额（unionLimit 的 limitCount）是否已满
     */
    public boolean isSignFullByUnionId(String courseId, Integer currentFamilyNumber) {
        TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, courseId);
        String unionId = (String) ShiroUtil.getPrincipalProperty("unionid");
        // The first entry whose id equals the user's unionid and whose limitCount is non-blank is
        // used. If none matches there is no quota, and the course is reported as not full for this
        // user.
        NutMap limit = course.getUnionLimit() == null ? null : course.getUnionLimit().stream()
                .filter(o -> StrUtil.equals(unionId, o.getString("id")) && StrUtil.isNotBlank(o.getString("limitCount")))
                .findAny().orElse(null);
        if (limit == null) {
            return false;
        }
        TrainSignUpType type = fetchType(course.getCourseType());
        // Only sign-ups made by users of the same union are counted, through a join on the user
        // table.
        Sql sql = Sqls.create("SELECT ts.* FROM train_sign_up_user ts JOIN `user` u ON u.id = ts.userId"
                + " WHERE ts.courseId = @courseId AND u.unionid = @unionId");
        sql.setParam("courseId", courseId).setParam("unionId", unionId);
        // The entity callback maps each row back to TrainSignUpUser so that countPeople can read
        // its form answers.
        sql.setCallback(Sqls.callback.entities()).setEntity(dao().getEntity(TrainSignUpUser.class));
        dao().execute(sql);
        List<TrainSignUpUser> users = sql.getList(TrainSignUpUser.class);
        // For example, limitCount 10 with 9 people counted and a newcomer counting 1 gives 10,
        // which is not over the limit, so the sign-up is still allowed.
        return countPeople(type, users) + newPeople(type, currentFamilyNumber) > limit.getInt("limitCount");
    }

    /**
     * 报名：满员且可候补时为候补（2），并为每次上课（按时段报名时为所选时段）生成签到记录
     */
    public void doSignUp(TrainSignUpUser user) throws Exception {
        TrainSignUpCourse course = dao().fetch(TrainSignUpCourse.class, user.getCourseId());
        // A missing user id or mobile is taken from the logged-in principal, so callers may submit
        // only the course and form data.
        if (StrUtil.isBlank(user.getUserId())) {
            user.setUserId(ShiroUtil.getUserId());
        }
        if (StrUtil.isBlank(user.getMobile())) {
            user.setMobile((String) ShiroUtil.getPrincipalProperty("mobile"));
        }
        user.setActivityId(course.getActivityId());
        user.setSignUpTime(new Date());
        // This counts sign-up rows, not people, unlike the capacity checks. Rows in any state
        // count, so on a 20-seat course that allows waitlisting, the 21st sign-up is stored as 2.
        // No capacity or limit check happens here; the is* methods are separate.
        int count = dao().count(TrainSignUpUser.class, Cnd.where("courseId", "=", course.getId()));
        user.setState(course.getReserveMode() == 2 && count >= course.getCoursePeopleNumber() ? 2 : 1);
        Cnd timeCnd = Cnd.where("courseId", "=", course.getId());
        // With per-session sign-up and a chosen session, only that session gets an attendance row.
        // If no session is chosen, every session of the course gets one.
        if (course.getCourseIsLimitApply() && StrUtil.isNotBlank(user.getActivityCourseId())) {
            timeCnd.and("id", "=", user.getActivityCourseId());
        }
        // The rows are built before the transaction; the sign-up and its attendance rows are then
        // inserted together, so neither is stored without the other.
        List<TrainSignUpUserCourse> rows = dao().query(TrainSignUpActivityCourse.class, timeCnd).stream()
                .map(t -> userCourse(course, t, user.getUserId())).collect(Collectors.toList());
        Trans.exec(() -> {
            dao().insert(user);
            dao().insert(rows);
        });
    }

    /**
     * 一次上课的签到记录
     */
    private TrainSignUpUserCourse userCourse(TrainSignUpCourse course, TrainSignUpActivityCourse t, String userId) {
        // Start and end are copied from the session, so later changes to session times have to go
        // through saveTime to keep these rows in step.
        TrainSignUpUserCourse row = new TrainSignUpUserCourse();
        row.setActivityId(course.getActivityId());
        row.setCourseId(course.getId());
        row.setUserId(userId);
        row.setActivityCourseId(t.getId());
        row.setCourseStartTime(t.getCourseStartTime());
        row.setCourseEndTime(t.getCourseEndTime());
        return row;
    }

    /**
     * 当前用户签到
     *
     * @param id 签到记录 train_sign_up_user_course.id
     */
    public void doQd(String id) {
        // The userId condition means a user can only mark their own row; an unknown id or another
        // user's row updates nothing. Calling it again overwrites attendTime.
        dao().update(TrainSignUpUserCourse.class, Chain.make("isAttend", true).add("attendTime", new Date()),
                Cnd.where("id", "=", id).and("userId", "=", ShiroUtil.getUserId()));
    }

    public List<NutMap> qdInfoByUserId(String userId, String activityId) {
        // The left join keeps attendance rows whose course has been deleted, with null course
        // columns.
        Sql sql = Sqls.create("SELECT uc.*, c.courseName, c.courseLocation, c.courseLocationCoordinates, c.isMobileSign"
                + " FROM train_sign_up_user_course uc LEFT JOIN train_sign_up_course c ON c.id = uc.courseId"
                + " WHERE uc.userId = @userId AND uc.activityId = @activityId ORDER BY uc.courseStartTime");
        sql.setParam("userId", userId).setParam("activityId", activityId);
        return listMap(sql);
    }

    /**
     * 活动各课程的报名条件
     */
    public List<MatchConditionStructure> getActivityCnd(String activityId) {
        // A set removes condition ids shared by several courses, and the empty check below avoids
        // an in condition with no values.
        Set<String> ids = dao().query(TrainSignUpCourse.class, Cnd.where("activityId", "=", activityId).and("conditionStructureId", "is not", null))
                .stream().map(TrainSignUpCourse::getConditionStructureId).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // fetchLinks fills the conditions list of each structure.
        return dao().fetchLinks(dao().query(MatchConditionStructure.class, Cnd.where("id", "in", ids)), "conditions");
    }

    /**
     * 当前用户是否满足报名条件
     *
     * @return {flag, msg}，msg 为未满足条件的说明
     */
    public NutMap validConditionStructure(String cndId) {
        MatchConditionStructure structure = dao().fetchLinks(dao().fetch(MatchConditionStructure.class, cndId), "conditions");
        // Conditions are checked in the order they are returned, and the first one that fails
        // supplies the msg.
        for (MatchCondition c : structure.getConditions()) {
            // The user property is looked up by the condition's fieldName; a missing value is
            // compared as an empty string.
            Object value = ShiroUtil.getPrincipalProperty(c.getFieldName());
            if (!match(value == null ? "" : value.toString(), c.getOperator(), c.getFieldValue())) {
                return NutMap.NEW().setv("flag", false).setv("msg", c.getDescription());
            }
        }
        return NutMap.NEW().setv("flag", true).setv("msg", "");
    }

    private boolean match(String value, String operator, String expected) {
        Function<Integer, Boolean> test = cmp -> {
            switch (operator) {
                case "!=": return cmp != 0;
                case ">": return cmp > 0;
                case ">=": return cmp >= 0;
                case "<": return cmp < 0;
                case "<=": return cmp <= 0;
                // Any operator not listed above, including =, tests for equality.
                default: return cmp == 0;
            }
        };
        // When both sides are numeric they are compared as BigDecimal, so "10" > "9" holds and
        // "2.0" equals "2". Otherwise the strings are compared lexicographically, where "10" <
        // "9".
        if (NumberUtil.isNumber(value) && NumberUtil.isNumber(expected)) {
            return test.apply(NumberUtil.toBigDecimal(value).compareTo(NumberUtil.toBigDecimal(expected)));
        }
        return test.apply(value.compareTo(expected));
    }
}
