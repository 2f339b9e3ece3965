/*
 * Wrapper for Pro monitored message metadata and its payload links. It mirrors the CPI metadata
 * wrapper but adds update and has no lookup by message id. Every method forwards to the mapper
 * returned by getMapperWithCurrentContext(batchMode) and returns its result untouched, and the
 * class keeps no state.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.ProMonitoredMessageMetadataMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProMonitoredMessageMetadataDao extends AbstractDao<ProMonitoredMessageMetadataMapper> {

    public ProMonitoredMessageMetadataDao(ProMonitoredMessageMetadataMapper mapper,
                                          @Qualifier("batchProMonitoredMessageMetadataMapper") ProMonitoredMessageMetadataMapper batchMapper,
                                          SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    
    /**
     * The monitor id list and the organization id reach the mapper in one call; the list is not
     * split by the inherited collection helpers.
     */
    public List<ProMonitoredMessageMetadata> selectForPayloadDownload(
        List<String> integrationObjectMonitorIds,
        String organizationId,
        boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).selectForPayloadDownload(integrationObjectMonitorIds, organizationId);
    }

    
    public void insert(ProMonitoredMessageMetadata proMonitoredMessageMetadata, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(proMonitoredMessageMetadata);
    }

    
    public void update(ProMonitoredMessageMetadata proMonitoredMessageMetadata, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(proMonitoredMessageMetadata);
    }

    
    /**
     * The link is recorded by passing the payload object to the mapper, which receives it without
     * any checks here.
     */
    public void addLinkToPayload(ProMonitoredMessagePayload proMonitoredMessagePayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).addLinkToPayload(proMonitoredMessagePayload);
    }

    
    public List<ProMonitoredMessagePayload> selectProMonitoredMessagePayloads(List<String> proMonitoredMessageMetadataIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectProMonitoredMessagePayloads(proMonitoredMessageMetadataIds);
    }

}
