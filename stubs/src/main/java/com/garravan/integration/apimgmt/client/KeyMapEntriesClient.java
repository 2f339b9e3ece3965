// Stands in for the maker's client library (com.garravan.integration): key value maps of API Management (works on the in-memory stand-in of the system).
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.standin.CpiSystemState;

import java.util.LinkedHashMap;

public class KeyMapEntriesClient {

    /**
     * Sets the entry of the key value map, creating the map when needed.
     */
    public void createOrUpdateKeyMapEntryValue(String mapName, String key, String value, RequestContext requestContext) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            state.getKeyValueMaps().computeIfAbsent(mapName, name -> new LinkedHashMap<>()).put(key, value);
        }
    }
}
