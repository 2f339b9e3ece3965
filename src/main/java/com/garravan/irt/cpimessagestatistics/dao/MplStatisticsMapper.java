/*
 * Declares the MyBatis operations on message statistics records, which the DAO wrapper reads,
 * inserts, updates and deletes by agent, runtime and interval unit.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsMapper {

  List<MplStatistics> retrieveMplStatisticsBetweenSpecificTimeRangeAndByAgentId(
    LocalDateTime dateFrom,
    LocalDateTime dateTo,
    String agentId,
    String runtime,
    TimeUnit interval
  );

  MplStatistics retrieveOldestMplStatisticsByAgentId(
      String agentId,
      String runtime,
      TimeUnit interval
  );

  /**
   * Takes lists so that one query can cover many intervals and iflows; the DAO wrapper cuts large
   * inputs into chunks before calling this.
   */
  List<MplStatistics> retrieveMplStatisticsForMultipleDateRangesAndIflows(
      List<MplInterval> mplIntervals,
      List<String> iflows,
      TimeUnit interval,
      String agentId,
      String runtime
  );

  int insert(MplStatistics mplStatistics);

  int update(MplStatistics mplStatistics);

  int deleteById(String id);
}
