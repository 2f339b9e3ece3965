// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;

import java.util.ArrayList;

/**
 * Converts between the 7.5 form of integrated configurations and the older one.
 */
public final class IntegratedConfiguration750ToIntegratedConfigurationMapper {

    private IntegratedConfiguration750ToIntegratedConfigurationMapper() {
    }

    public static IntegratedConfiguration integratedConfiguration750ToIntegratedConfiguration(IntegratedConfiguration750 source) {
        if (source == null) {
            return null;
        }
        IntegratedConfiguration target = new IntegratedConfiguration();
        target.setIntegratedConfigurationID(source.getIntegratedConfigurationID());
        target.setReceiverInterfaces(new ArrayList<>(source.getReceiverInterfaces()));
        return target;
    }

    /**
     * The values of the party and component extractors; a missing extractor gives null.
     */
    public static CommunicationComponentID communicationPartnerExtractorToCommunicationComponentId(CommunicationPartnerExtractor extractor) {
        if (extractor == null) {
            return null;
        }
        return CommunicationComponentID.builder()
            .partyID(extractor.getCommunicationParty() != null ? extractor.getCommunicationParty().getValue() : null)
            .componentID(extractor.getCommunicationComponent() != null ? extractor.getCommunicationComponent().getValue() : null)
            .build();
    }

    /**
     * Party and component as constant extractors.
     */
    public static CommunicationPartnerExtractor communicationComponentIdToCommunicationPartnerExtractor(CommunicationComponentID componentId) {
        if (componentId == null) {
            return null;
        }
        CommunicationPartnerExtractor extractor = new CommunicationPartnerExtractor();
        extractor.setCommunicationParty(constant(componentId.getPartyID()));
        extractor.setCommunicationComponent(constant(componentId.getComponentID()));
        return extractor;
    }

    private static Extractor constant(String value) {
        Extractor extractor = new Extractor();
        extractor.setTypeID(ExtractorTypeCode.CONSTANT);
        extractor.setValue(value);
        return extractor;
    }
}
