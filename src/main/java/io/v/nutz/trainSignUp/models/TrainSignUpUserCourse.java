/*
 * Entity for one user's attendance at one session. A row is created for each session at sign-up,
 * or for each existing sign-up when a session is added. doQd sets isAttend and attendTime on the
 * current user's row.
 */
package io.v.nutz.trainSignUp.models;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 报名用户的每次上课：签到与礼品领取
 */
@Data
@Table("train_sign_up_user_course")
public class TrainSignUpUserCourse implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String activityId;
    @Column
    private String courseId;
    @Column
    private String activityCourseId;
    @Column
    private String userId;
    /**
     * Kept in step with the session when its times are edited, and used to order the results of
     * qdInfoByUserId.
     */
    @Column
    private Date courseStartTime;
    @Column
    private Date courseEndTime;
    @Column
    private Boolean isAttend = false;
    @Column
    private Date attendTime;
    @Column
    private Boolean isReceive = false;
    @Column
    private Date receiveTime;
}
