/*
 * Declares the MyBatis operations on per-agent statistics configuration rows, including the lock
 * and enabled flags and the last processing date.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.BatchResult;

@Mapper
public interface MplStatsConfigMapper {

  List<MplStatisticsConfig> retrieveMplStatsForAllAgentsAndOrganizations();

  MplStatisticsConfig retrieveMplStatsConfigByAgentId(String agentId);

  int insert(MplStatisticsConfig mplStatisticsConfig);

  int updateLastProcessingDateByAgentId(
      LocalDateTime lastProcessingDate,
      String agentId
  );

  int updateLock(
      boolean locked,
      String agentId
  );

  int updateEnabledByAgentId(boolean enabled, String agentId);

  @Flush
  List<BatchResult> flush();
}
