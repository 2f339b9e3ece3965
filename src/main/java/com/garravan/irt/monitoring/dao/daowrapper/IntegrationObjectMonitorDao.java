/*
 * Wrapper for integration object monitors in which lookups, inserts, updates and id deletes
 * forward straight to the mapper that getMapperWithCurrentContext picks for batchMode. Criteria
 * searches differ: the size of the ids list and the list itself go to the inherited
 * performPartialOperation, whose callback runs the mapper search for each sublist it receives and
 * collects all matches into one list.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.IntegrationObjectMonitorMapper;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntegrationObjectMonitorDao extends AbstractDao<IntegrationObjectMonitorMapper> {

    public IntegrationObjectMonitorDao(IntegrationObjectMonitorMapper mapper,
                                       @Qualifier("batchIntegrationObjectMonitorMapper") IntegrationObjectMonitorMapper batchMapper,
                                       SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    
    public IntegrationObjectMonitor getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    
    public List<IntegrationObjectMonitor> searchByCriteria(IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(integrationObjectMonitorSearchCriteria);
        List<IntegrationObjectMonitor> integrationObjectMonitors = new ArrayList<>();
        // One object from copyIntegrationObjectMonitorSearchCriteria is reused for every sublist
        // and has its ids overwritten before each search. For that reason, the callback must run
        // one sublist at a time so that each query sees its own ids.
        IntegrationObjectMonitorSearchCriteria partialIntegrationObjectMonitorSearchCriteria = IntegrationObjectMonitorSearchCriteria.copyIntegrationObjectMonitorSearchCriteria(integrationObjectMonitorSearchCriteria);
        performPartialOperation(
            numberOfElementsInAllLists,
            integrationObjectMonitorSearchCriteria.getIds(),
            sublist -> {
                partialIntegrationObjectMonitorSearchCriteria.setIds(sublist);
                // The mapper is fetched again on each callback. Matches are appended in the order
                // the sublists arrive, and duplicates across sublists are not removed here.
                integrationObjectMonitors.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialIntegrationObjectMonitorSearchCriteria));
            }
        );
        return integrationObjectMonitors;
    }

    
    public void insert(IntegrationObjectMonitor integrationObjectMonitor, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(integrationObjectMonitor);
    }

    
    public void update(IntegrationObjectMonitor integrationObjectMonitor, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(integrationObjectMonitor);
    }

    
    /**
     * The whole id list goes to the mapper in a single call, and the returned int is passed back
     * unchanged.
     */
    public int deleteByIds(List<String> idList, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIds(idList);
    }

    /**
     * Only the ids list is counted. CollectionUtils.size returns 0 for null, so criteria without
     * ids give a total of 0.
     */
    private int getNumberOfElementsInAllLists(IntegrationObjectMonitorSearchCriteria searchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(searchCriteria.getIds());
        return numberOfElementsInAllLists;
    }
}
