/*
 * Entity for one user's sign-up to one course, with the form answers stored as a JSON array.
 * doSignUp fills in activityId, sign-up time and state, plus the user id and mobile when they are
 * missing. The capacity checks count these rows and read the xdqsrs answer as the family size.
 */
package io.v.nutz.trainSignUp.models;

import java.io.Serializable;
import java.util.Date;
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
 * 报名记录
 */
@Data
@Table("train_sign_up_user")
public class TrainSignUpUser implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String activityId;
    @Column
    private String courseId;
    /**
     * Used by doSignUp only when the course's courseIsLimitApply is true.
     */
    @Column
    @Comment("按时段报名时选择的时段")
    private String activityCourseId;
    @Column
    private String userId;
    @Column
    private String mobile;
    @Column
    private Date signUpTime;
    @Column
    @Comment("1 正常 2 候补 3 正常（候补） 4 无效（缺席）")
    private Integer state = 1;
    @Column
    @Comment("[{columnCode, columnValue, columnFormType}]")
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> mobileColumnsValue;
}
