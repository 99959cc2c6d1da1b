/*
 * Entity for a training activity, holding its schedule, its sign-up window, a disabled flag and
 * its sign-up limits. Audit fields such as opBy come from BaseModel. courseList and typeLimitList
 * carry no @Column, so they are not stored on this row; TrainSignUpActivityService writes them as
 * child rows on add and edit.
 */
package io.v.nutz.trainSignUp.models;

import cn.wizzer.framework.base.model.BaseModel;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 培训活动
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Table("train_sign_up_activity")
public class TrainSignUpActivity extends BaseModel {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String activityName;
    @Column
    private Integer year;
    @Column
    @Comment("活动类型，字典 trainSignUpType 的编码")
    private String trainType;
    @Column
    @Comment("活动方式，2 为 H04 角色创建")
    private Integer activityMode = 1;
    @Column
    private Date activityStartTime;
    @Column
    private Date activityEndTime;
    /**
     * mPageData compares the two sign-up times with the database's now() to pick activities that
     * are currently open or already closed.
     */
    @Column
    private Date activitySignUpStartTime;
    @Column
    private Date activitySignUpEndTime;
    /**
     * Only activities with false appear in the mobile list; updateActivityStatus writes this flag
     * alone.
     */
    @Column
    private Boolean isDisabled = false;
    @Column
    @Comment("可报名人员分组")
    private String activityGroupId;
    @Column
    @Comment("报名限制：3 按整个活动限报 limitNum 个，其它按类型限制")
    private Integer restrictLimit = 1;
    /**
     * Used only when restrictLimit is 3. isSignCourse requires the user's count to be strictly
     * below this value, so 0 rejects every sign-up and 2 allows two.
     */
    @Column
    private Integer limitNum = 0;
    @Column
    @ColDefine(type = ColType.TEXT)
    private String activityDesc;
    /** 保存时提交的课程 */
    private List<TrainSignUpCourse> courseList;
    /** 保存时提交的类型限制 */
    private List<TrainSignUpTypeLimit> typeLimitList;
}
