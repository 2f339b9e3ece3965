/*
 * Stateless helpers for PI clients: they turn an agent into connection data, map a
 * quality-of-service text onto a ProcessingType, and read a stored integrated configuration from
 * JSON with one shared mapper.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the clients of a PI system.
 */
public final class IntegrationDirectoryUtils {

    /**
     * Configured once and shared; unknown JSON properties are ignored, so payloads carrying fields
     * that CommonIntegratedConfiguration lacks still load.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private IntegrationDirectoryUtils() {
    }

    /**
     * The address and (decrypted) credentials of the agent's PI system.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return agent.toConnectionProperties();
    }

    /**
     * The quality of service of a PI message, given as "BE"/"EO"/"EOIO" or as the XI header value
     * ("BestEffort", ...), in any case; blank or unknown values give UNDEFINED.
     */
    public static ProcessingType getProcessingTypeByQosPropertyValue(String qualityOfService) {
        for (ProcessingType processingType : ProcessingType.values()) {
            // Titles are compared after trimming, with null treated as empty, while the fallback
            // below receives the value untrimmed.
            if (processingType.getTitle().equalsIgnoreCase(StringUtils.trimToEmpty(qualityOfService))) {
                return processingType;
            }
        }
        return ProcessingType.fromShortName(qualityOfService);
    }

    /**
     * Reads the (decompressed) JSON payload of an integrated configuration's tracked object.
     */
    public static CommonIntegratedConfiguration deserializeIntegratedConfiguration(byte[] payload) throws IOException {
        // Bytes that aren't valid JSON for this shape raise an IOException rather than giving a
        // null result.
        return JSON_MAPPER.readValue(payload, CommonIntegratedConfiguration.class);
    }
}
