/*
 * Entity for a course type. Three flags decide how many people each sign-up counts for, and the
 * type's form columns are linked through typeId. Courses refer to it through courseType.
 */
package io.v.nutz.trainSignUp.models;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.json.Json;

/**
 * 课程类型及其报名表单列
 */
@Data
@Table("train_sign_up_type")
public class TrainSignUpType implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String code;
    @Column
    private String lxname;
    @Column
    private Integer xh;
    /**
     * With the default flags each sign-up counts as 1. When isBringFamily and isAddFamily are both
     * true, the family size is added, for example 1 + 2 = 3.
     */
    @Column
    @Comment("报名人本人计入人数")
    private Boolean selfAddFamily = true;
    @Column
    @Comment("需要携带家属")
    private Boolean isBringFamily = false;
    @Column
    @Comment("携带家属计入人数")
    private Boolean isAddFamily = false;
    @Many(field = "typeId")
    private List<TrainMobileSignColumn> trainMobileSignColumnList;

    /**
     * 请求参数中的列表为 JSON 或 Map 列表，统一转为列对象
     */
    public void setTrainMobileSignColumnList(Object value) {
        // A string is parsed directly, while a list of maps or any other value is first serialized
        // to JSON and parsed back, so both request forms produce the same column objects. Null
        // clears the list.
        this.trainMobileSignColumnList = value == null ? null : Json.fromJsonAsList(TrainMobileSignColumn.class,
                value instanceof CharSequence ? value.toString() : Json.toJson(value));
    }
}
