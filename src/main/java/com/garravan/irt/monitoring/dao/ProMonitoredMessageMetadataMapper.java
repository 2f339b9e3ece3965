/*
 * A MyBatis mapper for Pro message metadata that selects it for payload download, inserts and
 * updates it, and links payloads to it.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProMonitoredMessageMetadataMapper {

    List<ProMonitoredMessageMetadata> selectForPayloadDownload(List<String> monitoredMessageIds, String organizationId);

    void insert(ProMonitoredMessageMetadata proMonitoredMessageMetadata);

    void update(ProMonitoredMessageMetadata proMonitoredMessageMetadata);

    void addLinkToPayload(ProMonitoredMessagePayload proMonitoredMessagePayload);

    /**
     * Payloads are looked up here by monitored message ids, whereas the Cpi counterparts look them
     * up by run or run-step ids.
     */
    List<ProMonitoredMessagePayload> selectProMonitoredMessagePayloads(List<String> monitoredMessageIds);
}
