/*
 * Wraps the configuration mapper so that each call runs on either the plain or the batch mapper,
 * as chosen by the batchMode flag passed to getMapperWithCurrentContext from AbstractDao. Reads
 * and updates pass straight through; only updateLock turns the row count into a yes-or-no answer,
 * flushing the batch first when batchMode is true.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.cpimessagestatistics.dao.MplStatsConfigMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsConfigDao extends AbstractDao<MplStatsConfigMapper> {

    public MplStatisticsConfigDao(
      MplStatsConfigMapper mapper,
      @Qualifier("batchMplStatsConfigMapper") MplStatsConfigMapper batchMapper,
      SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MplStatisticsConfig> retrieveMplStatsForAllAgentsAndOrganizations(boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatsForAllAgentsAndOrganizations();
    }

    public MplStatisticsConfig retrieveMplStatsConfigByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatsConfigByAgentId(agentId);
    }

    public int insert(MplStatisticsConfig mplStatisticsConfig, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(mplStatisticsConfig);
    }

    public int updateLastProcessingDateByAgentId(LocalDateTime lastProcessingDate, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateLastProcessingDateByAgentId(lastProcessingDate, agentId);
    }

    public int updateEnabledByAgentId(boolean enabled, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateEnabledByAgentId(enabled, agentId);
    }

    /**
     * Returns true only when exactly one row was changed; zero rows, for example for an agentId
     * with no row, gives false.
     */
    public boolean updateLock(boolean locked, String agentId, boolean batchMode) {
        int rows = getMapperWithCurrentContext(batchMode).updateLock(locked, agentId);
        if (!batchMode) {
            return rows == 1;
        }
        // In batch mode the update is only queued, so it is flushed first to get its count. The
        // last count of the last result is read, since this lock update was queued last on the
        // batch session.
        List<BatchResult> batchResults = flush(true);
        // A null or empty flush result gives false; otherwise only the last entry counts, so
        // update counts of [1, 1, 0] give false and [0, 1] give true.
        if (batchResults != null && !batchResults.isEmpty()) {
            int[] updateCounts = batchResults.get(batchResults.size() - 1).getUpdateCounts();
            return updateCounts != null && updateCounts.length > 0 && updateCounts[updateCounts.length - 1] == 1;
        }
        return false;
    }

    /**
     * Which session is flushed follows batchMode; updateLock passes true so the queued lock update
     * is the one executed.
     */
    public List<BatchResult> flush(boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).flush();
    }
}
