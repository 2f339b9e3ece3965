/*
 * Declares the MyBatis operations on statistics gap records: reading them for one agent and
 * runtime within a time window, and inserting one.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsGapMapper {

    List<MplStatisticsGap> retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(
        LocalDateTime fromDate,
        LocalDateTime toDate,
        String agentId,
        String runtime
    );

    int insert(MplStatisticsGap mplStatisticsGap);
}
