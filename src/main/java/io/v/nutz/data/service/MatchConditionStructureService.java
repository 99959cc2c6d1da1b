/*
 * IoC-managed CRUD service for condition sets; all of its behaviour comes from BaseService, built
 * with the shared dao.
 */
package io.v.nutz.data.service;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.data.model.MatchConditionStructure;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class MatchConditionStructureService extends BaseService<MatchConditionStructure> {
    public MatchConditionStructureService(Dao dao) {
        super(dao);
    }
}
