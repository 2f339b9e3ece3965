/*
 * Builds the per-system values of an iFlow's externalized parameters for a transport. Each source
 * parameter becomes one entry whose values start as the source value on every landscape item, and
 * the finished list then goes, with the landscape, to TransportConfigurationParameterCustomizer.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The transport configuration of an object along its landscape, worked out from the source
 * system's values and the landscape's replacement rules.
 */
@Service
public class TransportConfigurationSimpleService {

    /**
     * Every externalized parameter of the iFlow with its value on each system: the source value,
     * changed for each target by the replacement rules that match it.
     */
    public CpiIflowTransportConfigurationData buildCpiIflowTransportConfigurationData(Landscape landscape, List<CpiExternalConfiguration> sourceParameters) {
        CpiIflowTransportConfigurationData transportConfigurationData = new CpiIflowTransportConfigurationData();
        for (CpiExternalConfiguration sourceParameter : sourceParameters) {
            // A fresh map per parameter, keyed by landscape item id, so no two entries share
            // values; with no landscape items the map stays empty.
            Map<String, String> landscapeItemIdToValue = new HashMap<>();
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                // A null source value becomes an empty string, so every landscape item starts with
                // a non-null value; a key repeated in sourceParameters gives two separate entries.
                landscapeItemIdToValue.put(landscapeItem.getId(), sourceParameter.getParameterValue() == null ? "" : sourceParameter.getParameterValue());
            }
            transportConfigurationData.getExternalConfigurationParameters().add(new TransportConfigurationParameterData(
                new TransportConfigurationParameterMetadata(sourceParameter.getParameterKey(), sourceParameter.getParameterKey(), true),
                landscapeItemIdToValue
            ));
        }
        // Runs only after every parameter is filled, and on the same list the returned data holds,
        // so the result reads that list as apply leaves it.
        new TransportConfigurationParameterCustomizer(landscape).apply(transportConfigurationData.getExternalConfigurationParameters());
        return transportConfigurationData;
    }
}
