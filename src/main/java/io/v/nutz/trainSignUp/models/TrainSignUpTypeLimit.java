/*
 * Entity that caps how many courses of one type a user may sign up for within one activity.
 * saveChildren replaces all of an activity's rows whenever a typeLimitList is submitted, and
 * clears their ids so that each insert gets a new UUID.
 */
package io.v.nutz.trainSignUp.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 活动内每个课程类型可报的个数
 */
@Data
@Table("train_sign_up_type_limit")
public class TrainSignUpTypeLimit implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String activityId;
    @Column
    private String typeId;
    /**
     * isSignCourse allows a sign-up only while the user's count for this type is below this
     * number, so 0 blocks the type.
     */
    @Column
    private Integer limitNum = 0;
}
