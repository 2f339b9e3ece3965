/*
 * Wrapper over the monitored message mapper that serves both the Pro and CPI message kinds. It
 * covers lookups by id and organization, criteria and filter searches with matching count queries,
 * insert and update, cleanup of old messages, and lookups that support payload download. Each
 * method is a one-line forward to the mapper chosen by getMapperWithCurrentContext(batchMode), so
 * any filtering or limits come from the query objects and the mapper rather than from this class.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.MonitoredMessageMapper;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.MonitoredMessageSearchCriteria;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MonitoredMessageDao extends AbstractDao<MonitoredMessageMapper> {

    public MonitoredMessageDao(MonitoredMessageMapper mapper,
                               @Qualifier("batchMonitoredMessageMapper") MonitoredMessageMapper batchMapper,
                               SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    
    public MonitoredMessage selectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByIdAndOrganizationId(id, organizationId);
    }

    
    public List<MonitoredMessage> searchProMonitoredMessagesByCriteria(MonitoredMessageSearchCriteria searchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchProMonitoredMessagesByCriteria(searchCriteria);
    }

    
    /**
     * The Pro and CPI filter selects take the same MonitoredMessageFilter type, and each pairs
     * with a count method below that takes the same filter. A caller can therefore query rows and
     * their count with one filter object.
     */
    public List<MonitoredMessage> selectProMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectProMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    
    public List<MonitoredMessage> selectCpiMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    
    /**
     * The boxed Integer is returned exactly as the mapper gives it, so a caller that unboxes it
     * relies on the mapper returning a value.
     */
    public Integer getCountOfProMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfProMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    
    public Integer getCountOfCpiMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfCpiMonitoredMessagesByFilter(monitoredMessageFilter);
    }

    
    public void insert(MonitoredMessage monitoredMessage, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(monitoredMessage);
    }

    
    public void update(MonitoredMessage monitoredMessage, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(monitoredMessage);
    }

    
    /**
     * The monitor id, cutoff date and organization are all forwarded to one delete, and the
     * mapper's int result is handed back unchanged.
     */
    public int deleteOldMonitoredMessages(String integrationObjectMonitorId, Date rightBoundDate, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteOldMonitoredMessages(integrationObjectMonitorId, rightBoundDate, organizationId);
    }

    public Date getLastRegistrationDate(String integrationObjectMonitorId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getLastRegistrationDate(integrationObjectMonitorId);
    }

    /**
     * The query is scoped by organization only; which messages count as lacking payloads is
     * decided by the mapper query.
     */
    public List<MonitoredMessage> selectWithoutDownloadedPayloads(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectWithoutDownloadedPayloads(organizationId);
    }
}
