/*
 * Entity for a blacklist entry that holds only a userId; @Prev generates its id with uuid() before
 * insert.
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
 * 黑名单用户
 */
@Data
@Table("train_sign_up_black_list")
public class TrainSignUpBlackList implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @Column
    private String userId;
}
