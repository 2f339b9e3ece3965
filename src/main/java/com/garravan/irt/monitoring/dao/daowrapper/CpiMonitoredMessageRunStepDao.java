/*
 * Wrapper around the run-step mapper for CPI monitored messages: it reads steps, inserts them,
 * links them to payloads and removes them in bulk. Reads and single-row writes go straight to the
 * mapper chosen by getMapperWithCurrentContext(batchMode). The two bulk deletes instead hand their
 * id list and a mapper method to the inherited
 * applyMethodWithStringCollectionArgumentAndThatReturnVoid, which decides how the list reaches the
 * mapper.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunStepMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CpiMonitoredMessageRunStepDao extends AbstractDao<CpiMonitoredMessageRunStepMapper> {

    public CpiMonitoredMessageRunStepDao(CpiMonitoredMessageRunStepMapper mapper,
                                         @Qualifier("batchCpiMonitoredMessageRunStepMapper") CpiMonitoredMessageRunStepMapper batchMapper,
                                         SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    
    public List<CpiMonitoredMessageRunStep> selectByMonitoredMessageIdAndOrganizationId(String monitoredMessageId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByMonitoredMessageIdAndOrganizationId(monitoredMessageId, organizationId);
    }

    
    public void insert(CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(cpiMonitoredMessageRunStep);
    }

    
    public void addLinkToPayload(CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).addLinkToPayload(cpiMonitoredMessageRunStepPayload);
    }

    
    /**
     * The whole list of run-step ids goes to the mapper in one call and is not routed through the
     * collection helper that the deletes use.
     */
    public List<CpiMonitoredMessageRunStepPayload> selectCpiMonitoredMessageRunStepPayloads(List<String> cpiMonitoredMessageRunStepIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiMonitoredMessageRunStepPayloads(cpiMonitoredMessageRunStepIds);
    }

    
    /**
     * A bound method reference evaluates its receiver when it is created, so
     * getMapperWithCurrentContext runs once here, and every call the helper makes for this list
     * goes to that same mapper.
     */
    public void deleteByIntegrationObjectIds(List<String> integrationObjectIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            integrationObjectIds,
            getMapperWithCurrentContext(batchMode)::deleteByIntegrationObjectIds
        );
    }

    
    /**
     * Same pattern as the delete above, but keyed by monitor ids instead of integration object
     * ids.
     */
    public void deleteByIntegrationObjectMonitorIds(List<String> integrationObjectMonitorIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            integrationObjectMonitorIds,
            getMapperWithCurrentContext(batchMode)::deleteByIntegrationObjectMonitorIds
        );
    }

}
