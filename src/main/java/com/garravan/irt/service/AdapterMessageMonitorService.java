/*
 * Looks up adapter message entries by id. The client fetches the raw lookup result for the given
 * messages over the connection, and AdapterFrameworkDataUtils turns it into a list of data
 * objects. The service keeps no state of its own.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads message entries from the adapter message monitor of a PI system.
 */
@Service
@RequiredArgsConstructor
public class AdapterMessageMonitorService {

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    /**
     * The entries with the given message ids.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtData(ConnectionProperties connectionProperties, List<String> messageIds) {
        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, messageIds));
    }
}
