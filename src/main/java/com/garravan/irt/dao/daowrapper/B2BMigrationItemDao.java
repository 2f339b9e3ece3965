/*
 * Exposes persistence operations on B2BMigrationItem records by forwarding each call to a
 * B2BMigrationItemMapper that AbstractDao resolves through getMapperWithCurrentContext. Lookups go
 * by id, organization id, or operation mapping group plus cpiAgentId, and writes insert or update
 * one item at a time. Deletion by id list goes through the inherited
 * applyMethodWithStringCollectionArgumentAndThatReturnInt helper rather than calling the mapper
 * directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.dao.B2BMigrationItemMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BMigrationItemDao extends AbstractDao<B2BMigrationItemMapper> {


    /**
     * Spring injects the unqualified mapper as the simple one and the bean qualified
     * "batchB2BMigrationItemMapper" as the batch one, and AbstractDao holds both along with the
     * session factory.
     */
    public B2BMigrationItemDao(B2BMigrationItemMapper simpleMapper,
                               @Qualifier("batchB2BMigrationItemMapper")
                               B2BMigrationItemMapper batchMapper,
                               SqlSessionFactory sqlSessionFactory) {
        super(simpleMapper, batchMapper, sqlSessionFactory);
    }

    public List<B2BMigrationItem> selectByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().selectByOrganizationId(organizationId);
    }

    public B2BMigrationItem selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String operationMappingGroupId, String cpiAgentId) {
        return getMapperWithCurrentContext().selectByOperationMappingGroupIdAndCpiAgentId(operationMappingGroupId, cpiAgentId);
    }

    public void insert(B2BMigrationItem b2BMigrationItem) {
        getMapperWithCurrentContext().insert(b2BMigrationItem);
    }

    public void update(B2BMigrationItem b2BMigrationItem) {
        getMapperWithCurrentContext().update(b2BMigrationItem);
    }

    /**
     * The batch flag picks the mapper explicitly, and the count returned is whatever the inherited
     * helper produces from the mapper's deleteByIds.
     */
    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }

    /**
     * Unlike the overload above, the mapper here comes from getMapperWithCurrentContext() with no
     * flag.
     */
    public int deleteByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext()::deleteByIds);
    }
}
