/*
 * Reads, inserts, updates and deletes credentials through CredentialMapper. The single-row calls
 * take no batch flag, while deleteByIds takes one from the caller and hands its id list to an
 * AbstractDao helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Credential;
import com.garravan.irt.dao.CredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CredentialDao extends AbstractDao<CredentialMapper> {

    public CredentialDao(CredentialMapper mapper,
                         @Qualifier("batchCredentialMapper") CredentialMapper batchMapper,
                         SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The no-argument getMapperWithCurrentContext picks the mapper here, as it does for insert and
     * update.
     */
    public Credential selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public int insert(Credential credential) {
        return getMapperWithCurrentContext().insert(credential);
    }

    public int update(Credential credential) {
        return getMapperWithCurrentContext().update(credential);
    }

    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }
}
