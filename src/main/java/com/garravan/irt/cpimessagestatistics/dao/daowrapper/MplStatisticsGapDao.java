/*
 * Wraps the gap mapper so each call runs on either the plain or the batch mapper, chosen per call
 * by the batchMode flag given to getMapperWithCurrentContext from AbstractDao; both methods pass
 * their arguments through unchanged.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsGapMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsGapDao extends AbstractDao<MplStatisticsGapMapper> {

    public MplStatisticsGapDao(
        MplStatisticsGapMapper mapper,
        @Qualifier("batchMplStatisticsGapMapper") MplStatisticsGapMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MplStatisticsGap> retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(
        LocalDateTime fromDate,
        LocalDateTime toDate,
        String agentId,
        String runtime,
        boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(
            fromDate,
            toDate,
            agentId,
            runtime
        );
    }

    /**
     * Returns the mapper's int result as is; in batch mode the insert is only queued until a
     * flush, so the value is not a count of inserted rows.
     */
    public int insert(MplStatisticsGap mplStatisticsGap, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(mplStatisticsGap);
    }
}
