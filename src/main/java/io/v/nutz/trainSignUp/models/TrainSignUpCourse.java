/*
 * Entity for a course within an activity, holding its capacity, waitlist seats, per-union quotas,
 * sign-in and gift options, and an optional link to a condition set. The service fills activityId
 * and a missing orderNum when it saves the course. isSign, courseTimeName and courseTimeList are
 * not columns; courseTimeList carries the sessions to save when the activity is saved.
 */
package io.v.nutz.trainSignUp.models;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.lang.util.NutMap;

/**
 * 活动下的课程（分活动/培训班）
 */
@Data
@Table("train_sign_up_course")
public class TrainSignUpCourse implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String activityId;
    @Column
    private String assort;
    @Column
    private String courseName;
    @Column
    private Integer coursePeopleNumber = 0;
    @Column
    private String courseLocation;
    @Column
    @Comment("课程类型 train_sign_up_type.id")
    private String courseType;
    @Column
    private String courseLocationCoordinates;
    /**
     * Counted by isSignFull only when reserveMode is 2; for example 20 people plus 5 reserved
     * gives a capacity of 25.
     */
    @Column
    @Comment("候补名额")
    private Integer courseReservedNumber = 0;
    @Column
    private String courseInstructor;
    @Column
    private String campus;
    /**
     * Id of a MatchConditionStructure; getActivityCnd collects the distinct ids across an
     * activity's courses.
     */
    @Column
    private String conditionStructureId;
    /**
     * isSignFullByUnionId matches the user's unionid against each entry's id; an entry with a
     * blank limitCount imposes no quota.
     */
    @Column
    @Comment("分工会名额 [{id, unionname, limitCount}]")
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> unionLimit;
    @Column
    private Boolean isMobileSign = true;
    @Column
    private Integer signType = 1;
    @Column
    private Boolean isReceiveGift = false;
    @Column
    private Integer giftType = 1;
    @Column
    @Comment("2 为满员后可候补报名")
    private Integer reserveMode = 1;
    /**
     * When true, doSignUp creates an attendance row only for the chosen session. When false, every
     * session gets a row, and a session added later also gets rows for existing sign-ups.
     */
    @Column
    @Comment("是否按时段报名")
    private Boolean courseIsLimitApply = false;
    /**
     * A value of 0 or null is replaced by the course's 1-based position in the submitted list.
     */
    @Column
    private Integer orderNum = 0;
    /** 当前用户是否已报名 */
    private Boolean isSign;
    /** 当前用户报名的时段 */
    private String courseTimeName;
    /** 上课时间 */
    private List<TrainSignUpActivityCourse> courseTimeList;
}
