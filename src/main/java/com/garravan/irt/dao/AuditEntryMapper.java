/*
 * MyBatis mapper that only writes audit entries and the entity links stored for them; each method
 * returns its affected row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AuditEntryMapper {

    /**
     * Stores the entry alone; its links are stored with insertEntityToAuditEntryLink.
     */
    int insert(AuditEntry auditEntry);

    int insertEntityToAuditEntryLink(EntityToAuditEntryLink entityToAuditEntryLink);
}
