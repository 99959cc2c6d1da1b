/*
 * Entity pairing one userId with one groupId, one row per membership, keyed by a string id.
 */
package io.v.nutz.activity.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 活动报名范围：分组内的用户
 */
@Data
@Table("activity_user_scope")
public class ActivityUserScope {
    @Name
    private String id;
    @Column
    private String groupId;
    @Column
    private String userId;
}
