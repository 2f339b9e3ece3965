/*
 * A MyBatis mapper that reads and inserts Cpi message metadata and links payloads to it.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessagePayload;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiMonitoredMessageMetadataMapper {

    CpiMonitoredMessageMetadata selectByMonitoredMessageId(String monitoredMessageId);
    List<CpiMonitoredMessageMetadata> selectForPayloadDownload(List<String> monitoredMessageIds, String organizationId);
    void insert(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata);

    /**
     * The stored links are read back by selectCpiMonitoredMessagePayloads, which takes CPI run ids
     * rather than monitored message ids.
     */
    void addLinkToPayload(CpiMonitoredMessagePayload payload);
    List<CpiMonitoredMessagePayload> selectCpiMonitoredMessagePayloads(List<String> cpiRunIds);
}
