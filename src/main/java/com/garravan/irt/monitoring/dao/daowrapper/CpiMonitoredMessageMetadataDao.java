/*
 * Data access wrapper for CPI monitored message metadata and its payload links, registered as a
 * Spring component. Each public method forwards its arguments to CpiMonitoredMessageMetadataMapper
 * and returns the mapper's result unchanged. The only choice made here is which mapper to use: the
 * caller's batchMode flag goes to the inherited getMapperWithCurrentContext, which returns the
 * mapper for the call. The class holds no state of its own.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessagePayload;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageMetadataMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CpiMonitoredMessageMetadataDao extends AbstractDao<CpiMonitoredMessageMetadataMapper> {

    /**
     * The unqualified mapper is injected by type, while the batch variant must be the bean named
     * in the qualifier; both go to AbstractDao together with the session factory.
     */
    public CpiMonitoredMessageMetadataDao(CpiMonitoredMessageMetadataMapper mapper,
                                          @Qualifier("batchCpiMonitoredMessageMetadataMapper") CpiMonitoredMessageMetadataMapper batchMapper,
                                          SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    
    public CpiMonitoredMessageMetadata selectByMonitoredMessageId(String monitoredMessageId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByMonitoredMessageId(monitoredMessageId);
    }

    public List<CpiMonitoredMessageMetadata> selectForPayloadDownload(
        List<String> integrationObjectMonitorIds,
        String organizationId,
        boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).selectForPayloadDownload(integrationObjectMonitorIds, organizationId);
    }

    
    public void insert(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(cpiMonitoredMessageMetadata);
    }

    
    /**
     * The payload object carries the link and is passed to the mapper as is, with no checks here.
     */
    public void addLinkToPayload(CpiMonitoredMessagePayload cpiMonitoredMessagePayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).addLinkToPayload(cpiMonitoredMessagePayload);
    }

    
    public List<CpiMonitoredMessagePayload> selectCpiMonitoredMessagePayloads(List<String> cpiMonitoredMessageMetadataIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiMonitoredMessagePayloads(cpiMonitoredMessageMetadataIds);
    }

}
