/*
 * Two public resolvers share one private resolve that receives the option to read as a getter on
 * IntegratedConfiguration750 (logging or staging). resolve walks from the object data to its
 * tracked object's stored payload, then deserializes it. It returns the specific option string
 * unless the configuration says to use the global one. Every missing piece and every read failure
 * yields null, never an exception.
 */
package com.garravan.irt.util;

import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.io.IOException;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Tells the message logging and staging options (e.g. "BI=2,MS=0,AM=2") an integrated
 * configuration sets for itself, read from the configuration stored with its tracked object when
 * that is loaded. Null means the object sets none, so the global settings of the agent's PI system
 * apply.
 */
@Slf4j
public final class ProIcoOptionsResolver {

    private ProIcoOptionsResolver() {
    }

    public static String resolveLoggingOptions(Agent agent, ProIntegrationObjectData proIntegrationObjectData) {
        return resolve(agent, proIntegrationObjectData, IntegratedConfiguration750::getLogging);
    }

    public static String resolveStagingOptions(Agent agent, ProIntegrationObjectData proIntegrationObjectData) {
        return resolve(agent, proIntegrationObjectData, IntegratedConfiguration750::getStaging);
    }

    private static String resolve(
        Agent agent,
        ProIntegrationObjectData proIntegrationObjectData,
        Function<IntegratedConfiguration750, IntegratedConfiguration750.LoggingConfiguration> options
    ) {
        TrackedObject trackedObject = proIntegrationObjectData != null ? proIntegrationObjectData.getTrackedObject() : null;
        BlobStoreEntry payloadEntry = trackedObject != null ? trackedObject.getPayloadEntry() : null;
        // Any null on the path from object data to payload bytes returns null before
        // deserializing. This also guarantees proIntegrationObjectData is non-null inside the
        // catch below.
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            return null;
        }
        try {
            // The stored payload is decompressed first and then deserialized; only its
            // IntegratedConfiguration750 part is used.
            IntegratedConfiguration750 integratedConfiguration =
                IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payloadEntry.getDecompressedPayload()).getIntegratedConfiguration750();
            IntegratedConfiguration750.LoggingConfiguration configuration = integratedConfiguration != null ? options.apply(integratedConfiguration) : null;
            // useGlobal wins over any specific text. For example, useGlobal false with the
            // specific text "BI=2,MS=0,AM=2" returns that string, while useGlobal true returns
            // null.
            return configuration == null || configuration.isUseGlobal() ? null : configuration.getSpecificConfiguration();
        } catch (IOException ex) {
            // Only IOException is caught, and it is logged as a warning; the agent is optional
            // here and is logged as null when absent.
            log.warn("Couldn't read the integrated configuration of {} on agent {}: {}",
                proIntegrationObjectData.getCompressedHeader(), agent != null ? agent.getSystemId() : null, ex.getMessage());
            return null;
        }
    }
}
