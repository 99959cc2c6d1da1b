/*
 * A request that omits paging gets page 1 with 10 rows.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 分页、排序参数，由请求参数绑定
 */
@Data
public class PageForm {
    private Integer pageNumber = 1;
    private Integer pageSize = 10;
    private String pageOrderName;
    private String pageOrderBy;
}
