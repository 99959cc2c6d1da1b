/*
 * Entity for one rule inside a condition set. structureId links it to its MatchConditionStructure,
 * whose conditions list is loaded from these rows.
 */
package io.v.nutz.data.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 一个条件：用户字段 fieldName 与 fieldValue 按 operator（= != > >= < <=）比较
 */
@Data
@Table("match_condition")
public class MatchCondition {
    @Name
    private String id;
    @Column
    private String structureId;
    @Column
    private String fieldName;
    @Column
    private String operator;
    @Column
    private String fieldValue;
    /**
     * Returned as msg to the user when this rule is the first one that fails.
     */
    @Column
    private String description;
}
