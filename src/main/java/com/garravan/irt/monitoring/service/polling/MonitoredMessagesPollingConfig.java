/*
 * Exposes a Spring bean that wraps the application's Hazelcast instance in a Camel idempotent
 * repository.
 */
package com.garravan.irt.monitoring.service.polling;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MonitoredMessagesPollingConfig {

    /**
     * Shared by all nodes, so each scheduled poll of an agent runs on one node only.
     */
    @Bean
    public HazelcastIdempotentRepository monitoredMessagesPollingIdempotentRepository(HazelcastInstance hazelcastInstance) {
        // The second argument names the Hazelcast map that holds the keys, and every node using
        // the same name shares them.
        return new HazelcastIdempotentRepository(hazelcastInstance, "monitoredMessagesPollingIdempotentRepository");
    }
}
