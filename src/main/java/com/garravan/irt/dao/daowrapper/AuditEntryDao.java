/*
 * Writes audit entries and the rows that link entities to them, each call going through the mapper
 * chosen for the batch flag and transaction.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AuditEntryDao extends AbstractDao<AuditEntryMapper> {

    public AuditEntryDao(AuditEntryMapper mapper,
                         @Qualifier("batchAuditEntryMapper") AuditEntryMapper batchMapper,
                         SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(AuditEntry auditEntry, boolean batch) {
        return getMapperWithCurrentContext(batch).insert(auditEntry);
    }

    /**
     * The link is a separate insert; in a batch it is queued after the entry, and both go out
     * together at the flush in call order.
     */
    public int insertEntityToAuditEntryLink(EntityToAuditEntryLink entityToAuditEntryLink, boolean batch) {
        return getMapperWithCurrentContext(batch).insertEntityToAuditEntryLink(entityToAuditEntryLink);
    }
}
