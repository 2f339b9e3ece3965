/*
 * Static helpers for scheduler routes: one adjusts a six-field cron expression to fit Quartz's
 * day-field rule, and the other clears a seda endpoint's pending messages.
 */
package com.garravan.irt.common.jobs.utils;

import java.util.Iterator;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.camel.spi.EndpointRegistry;
import org.apache.camel.spi.NormalizedEndpointUri;
import org.apache.commons.lang3.StringUtils;

public class SchedulerUtils {

    /**
     * Quartz needs "?" in day-of-month (index 3) or day-of-week (index 5), so when neither has it,
     * day-of-week is replaced, e.g. "0 0 12 * * MON" becomes "0 0 12 * * ?". The split is on
     * single whitespace characters, so fewer than six fields throws.
     */
    public static String parseCronExpression(String cronExpression) {
        String[] splitted = cronExpression.split("\\s");
        if (!splitted[3].equals("?") && !splitted[5].equals("?")) {
            splitted[5] = "?";
            return StringUtils.join(splitted, " ");
        } else {
            return cronExpression;
        }
    }

    public static void purgeQueue(CamelContext camelContext, EndpointRegistry endpointRegistry, String sedaRouteId) {
        Map.Entry<NormalizedEndpointUri, Endpoint> endpointEntry;
        Iterator<Map.Entry<NormalizedEndpointUri, Endpoint>> entryIterator = endpointRegistry.entrySet().iterator();
        while (entryIterator.hasNext()) {
            endpointEntry = entryIterator.next();
            // This is a substring match. Only the first matching endpoint is purged because of the
            // break, and the cast requires that endpoint to be a SedaEndpoint.
            if (endpointEntry.getKey().getUri().contains(sedaRouteId)) {
                SedaEndpoint sedaEndpoint = (SedaEndpoint) endpointEntry.getValue();

                if (sedaEndpoint != null && sedaEndpoint.getQueue() != null) {
                    sedaEndpoint.purgeQueue();
                }
                break;
            }
        }
    }
}
