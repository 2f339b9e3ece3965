/*
 * Log4j 2 filter plugin that denies log events whose logger name contains HazelcastSedaConsumer
 * and whose formatted message says the Hazelcast instance is not active. Any other event gets
 * NEUTRAL, so the rest of the filter chain decides it.
 */
package com.garravan.irt.framework.util;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.util.Builder;

@Plugin(
    name = "HazelcastInstanceIsNotActiveSedaConsumerFilter",
    category = "Core",
    elementType = "filter"
)
public class HazelcastInstanceIsNotActiveSedaConsumerFilter extends AbstractFilter {

    @PluginBuilderFactory
    public static Builder<HazelcastInstanceIsNotActiveSedaConsumerFilter> newBuilder() {
        // Log4j uses this builder to create the filter from configuration; it takes no attributes.
        return HazelcastInstanceIsNotActiveSedaConsumerFilter::new;
    }

    public Result filter(final LogEvent event) {
        String logger = event.getLoggerName();
        String msg = event.getMessage().getFormattedMessage();
        if (logger != null
            && logger.contains("HazelcastSedaConsumer")
            && msg != null
            && msg.contains("Hazelcast instance is not active")) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }
}
