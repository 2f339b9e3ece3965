/*
 * Reads CPI endpoints either for a list of tracked object group ids or for an agent, a direction
 * and a list of type and value pairs. Both lookups break long input into several mapper calls and
 * join the results into one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiEndpointDao extends AbstractDao<CpiEndpointMapper> {

    public CpiEndpointDao(CpiEndpointMapper mapper,
                          @Qualifier("batchCpiEndpointMapper") CpiEndpointMapper batchMapper,
                          SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The id list and the bound mapper method go whole to selectInParts, so splitting and joining
     * happen in AbstractDao.
     */
    public List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batch) {
        return selectInParts(trackedObjectGroupIds, getMapperWithCurrentContext(batch)::selectCpiEndpointsByTrackedObjectGroupIds);
    }

    /**
     * No type and value pair, no endpoint (and no statement); each pair takes two parameters.
     */
    public List<CpiEndpoint> selectCpiEndpoints(String agentId, CpiEndpoint.Direction direction,
                                                List<CpiEndpoint.TypeAndValue> typeAndValueList, boolean batch) {
        List<CpiEndpoint> cpiEndpoints = new ArrayList<>();
        if (CollectionUtils.isEmpty(typeAndValueList)) {
            return cpiEndpoints;
        }
        // Each pair binds two parameters, and agentId and direction take one each, so a part holds
        // MAX_NUMBER_OF_PARAMS / 2 - 1 pairs. With a limit of 2000 that is 999 pairs, or 2000
        // parameters in all, and 2500 pairs run as parts of 999, 999 and 502.
        for (List<CpiEndpoint.TypeAndValue> part : ListUtils.partition(typeAndValueList, MAX_NUMBER_OF_PARAMS / 2 - 1)) {
            cpiEndpoints.addAll(getMapperWithCurrentContext(batch).selectCpiEndpoints(agentId, direction, part));
        }
        return cpiEndpoints;
    }
}
