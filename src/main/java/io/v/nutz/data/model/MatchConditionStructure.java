/*
 * Entity for a named condition set; a course points to one through conditionStructureId.
 */
package io.v.nutz.data.model;

import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 报名条件：一组对用户字段的条件，全部满足才可报名
 */
@Data
@Table("match_condition_structure")
public class MatchConditionStructure {
    @Name
    private String id;
    @Column
    private String name;
    /**
     * Filled by fetchLinks, which matches MatchCondition.structureId to this id; a plain fetch
     * leaves it null.
     */
    @Many(field = "structureId")
    private List<MatchCondition> conditions;
}
