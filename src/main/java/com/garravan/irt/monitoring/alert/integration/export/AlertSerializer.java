/*
 * Turns an AlertDto into a JSON string through one shared Jackson mapper. The nested view
 * interfaces choose which view-annotated properties appear. Each view extends the one before it,
 * so a richer view writes everything a lesser one does.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.garravan.irt.common.exception.ApplicationException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Writes alerts as JSON for external integrations. A view decides how much metadata goes with the
 * alert; properties without a view are always written.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AlertSerializer {

    /**
     * DEFAULT_VIEW_INCLUSION keeps properties without a view in every output. Disabling date
     * timestamps writes Date fields as text. The mapper is built once and only read afterwards, so
     * all callers share it.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
        .enable(MapperFeature.DEFAULT_VIEW_INCLUSION)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .build();

    /**
     * A property annotated for AlertWithScenarioMetadata is written under that view and under
     * AlertWithMessageMetadata, but not under Basic.
     */
    public static String serialize(AlertDto alert, Class<? extends SerializationViews.Basic> view) {
        try {
            return MAPPER.writerWithView(view).writeValueAsString(alert);
        } catch (JsonProcessingException ex) {
            // The checked Jackson exception becomes an ApplicationException that names the alert
            // id and keeps the cause.
            throw new ApplicationException(String.format("Alert %s cannot be serialized: %s", alert.getAlertId(), ex.getMessage()), ex);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class SerializationViews {

        /**
         * The alert without scenario and message metadata.
         */
        public interface Basic {
        }

        /**
         * Adds scenario metadata to Basic, still without message metadata.
         */
        public interface AlertWithScenarioMetadata extends Basic {
        }

        /**
         * Everything: scenario and message metadata too.
         */
        public interface AlertWithMessageMetadata extends AlertWithScenarioMetadata {
        }
    }
}
