/*
 * Entity for one scheduled session of a course. The service stamps activityId and courseId when it
 * saves the course. Each sign-up then gets a TrainSignUpUserCourse row that copies this session's
 * start and end.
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
 * 课程的一次上课时间（时段）
 */
@Data
@Table("train_sign_up_activity_course")
public class TrainSignUpActivityCourse implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String activityId;
    @Column
    private String courseId;
    @Column
    private String courseDate;
    /**
     * Changing the start or end on edit also rewrites the copies held in existing attendance rows.
     */
    @Column
    private Date courseStartTime;
    @Column
    private Date courseEndTime;
    @Column
    private Integer courseLimitNum = 0;
}
