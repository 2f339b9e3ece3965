/*
 * Reads, inserts, updates and deletes message monitor filters, and reads an organization's
 * full-access roles, through MessageMonitorFilterMapper. No method accepts a batch flag; each one
 * passes false to getMapperWithCurrentContext explicitly. Lookups and deletes by id also take the
 * organization id, and the other lookups take it alongside an agent id or a system id and name.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageMonitorFilterDao extends AbstractDao<MessageMonitorFilterMapper> {

    public MessageMonitorFilterDao(MessageMonitorFilterMapper mapper,
                                   @Qualifier("batchMessageMonitorFilterMapper") MessageMonitorFilterMapper batchMapper,
                                   SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public MessageMonitorFilter getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext(false).getByIdAndOrganizationId(id, organizationId);
    }

    public MessageMonitorFilter getByAgentSystemIdAndName(String systemId, String name, String organizationId) {
        return getMapperWithCurrentContext(false).getByAgentSystemIdAndName(systemId, name, organizationId);
    }

    public List<MessageMonitorFilter> selectByAgentIdAndOrganizationId(String agentId, String organizationId) {
        return getMapperWithCurrentContext(false).selectByAgentIdAndOrganizationId(agentId, organizationId);
    }

    public List<String> selectFullAccessRoles(String organizationId) {
        // The roles come through the filter mapper and are scoped by organization id alone.
        return getMapperWithCurrentContext(false).selectFullAccessRoles(organizationId);
    }

    public int insert(MessageMonitorFilter messageMonitorFilter) {
        return getMapperWithCurrentContext(false).insert(messageMonitorFilter);
    }

    public int update(MessageMonitorFilter messageMonitorFilter) {
        return getMapperWithCurrentContext(false).update(messageMonitorFilter);
    }

    public int deleteByIdAndOrganizationId(String id, String organizationId) {
        // A delete needs both the id and the organization id, and the int returned is the mapper's
        // result.
        return getMapperWithCurrentContext(false).deleteByIdAndOrganizationId(id, organizationId);
    }
}
