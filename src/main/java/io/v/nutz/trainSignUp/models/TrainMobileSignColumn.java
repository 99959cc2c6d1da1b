/*
 * Entity for one column of a course type's sign-up form. typeId links it to TrainSignUpType, whose
 * trainMobileSignColumnList is loaded from these rows. A user's answer to the column is stored in
 * TrainSignUpUser.mobileColumnsValue under the same columnCode.
 */
package io.v.nutz.trainSignUp.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 课程类型的报名表单列
 */
@Data
@Table("train_mobile_sign_column")
public class TrainMobileSignColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String typeId;
    @Column
    private String columnName;
    /**
     * The key that links a stored answer back to this column, for example xdqsrs, which capacity
     * checks read as the family size.
     */
    @Column
    private String columnCode;
    @Column
    @Comment("列类型，见 getColumnType")
    private String columnType;
    @Column
    @Comment("表单类型，FILE 不导出")
    private String columnFormType;
    @Column
    private Integer columnIndex;
}
