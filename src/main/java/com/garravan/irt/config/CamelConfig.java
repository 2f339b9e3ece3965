/*
 * Sets up Apache Camel support: a Quartz component with JMX turned off, a shared counter bean, and
 * eleven named ThreadPoolProfile objects registered on the injected CamelContext's
 * ExecutorServiceManager. Most pool sizes come from properties, with defaults written after the
 * colon in each @Value expression, while a few are fixed in code. Every profile sets core and
 * maximum threads to the same number, so each describes a fixed-size pool whose extra work waits
 * in a queue of the given capacity.
 */
package com.garravan.irt.config;

import com.garravan.irt.framework.util.KeyHitCounter;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.ThreadPoolProfileBuilder;
import org.apache.camel.component.quartz.QuartzComponent;
import org.apache.camel.spi.ThreadPoolProfile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CamelConfig {

    /**
     * The bean name matches the Camel scheme, so Camel finds this configured instance in the
     * registry and uses it for quartz endpoints.
     */
    @Bean(name = "quartz")
    public QuartzComponent quartzComponent() {
        QuartzComponent quartzComponent = new QuartzComponent();
        quartzComponent.setEnableJmx(false);
        return quartzComponent;
    }

    /**
     * Exposed under an explicit name so other beans can inject it by that name; as a singleton,
     * every injection point shares the same counter.
     */
    @Bean(name = "testMessageSendingCounter")
    public KeyHitCounter testMessageSendingCounter() {
        return new KeyHitCounter();
    }

    @Autowired
    public void configureCustomThreadPoolProfiles(
        @Value("${ctt.synchronization.max-concurrent-object-types:6}") int cttSynchronizationObjectTypesPoolSize,
        @Value("${ctt.synchronization.object-types-queue-size:1000}") int cttSynchronizationObjectTypesQueueSize,
        @Value("${ctt.synchronization.max-concurrent-object-synchronizations:10}") int cttSynchronizationObjectsPoolSize,
        @Value("${ctt.synchronization.objects-queue-size:100000}") int cttSynchronizationObjectsQueueSize,
        @Value("${irt.testing.pro.polling.max-concurrent-messages-polling:5}") int piMessagesPollingPoolSize,
        @Value("${irt.ctt.distribution-config-update-consumers-limit:1}") int updateCpiIFlowDistributionConfigurationPoolSize,
        @Value("${irt.ctt.cpi-artifact-restore-consumers-limit:1}") int restoreCpiIFlowPoolSize,
        @Value("${irt.testing.cpi.cpi-trace-payloads-downloading-pool-size:8}") int cpiTracePayloadsDownloadingPoolSize,
        @Value("${irt.monitoring.alert-handler-concurrent-consumers-limit:10}") int alertHandlerRouteConcurrentConsumersLimit,
        @Value("${irt.monitoring.alerts-with-retry-status-limit:5}") int alertsWithRetryStatusLimit,
        CamelContext camelContext) {
        // Fixed at one thread with room for 50 waiting tasks, so work run under this profile
        // executes one task at a time.
        ThreadPoolProfile cttSyncPool = new ThreadPoolProfileBuilder("cttSyncPool")
            .maxPoolSize(1)
            .poolSize(1)
            .maxQueueSize(50)
            .build();

        ThreadPoolProfile cttSyncObjectTypesPool = new ThreadPoolProfileBuilder("cttSyncObjectTypesPool")
            .maxPoolSize(cttSynchronizationObjectTypesPoolSize)
            .poolSize(cttSynchronizationObjectTypesPoolSize)
            .maxQueueSize(cttSynchronizationObjectTypesQueueSize)
            .build();

        // With no properties set this resolves to 10 threads and 100000 queued tasks; setting
        // max-concurrent-object-synchronizations to 20 gives 20 threads with the same queue.
        ThreadPoolProfile cttSyncObjectsPool = new ThreadPoolProfileBuilder("cttSyncObjectsPool")
            .maxPoolSize(cttSynchronizationObjectsPoolSize)
            .poolSize(cttSynchronizationObjectsPoolSize)
            .maxQueueSize(cttSynchronizationObjectsQueueSize)
            .build();

        // Unlike the property-driven profiles, this one and integrationScenarioPreparationPool are
        // hard-coded at 5 threads and 50_000 queued tasks, so resizing them needs a code change.
        ThreadPoolProfile pollingRequestsPool = new ThreadPoolProfileBuilder("pollingRequestsPool")
            .maxPoolSize(5)
            .poolSize(5)
            .maxQueueSize(50_000)
            .build();

        // A queue size of Integer.MAX_VALUE makes the backlog effectively unbounded: tasks are
        // queued rather than turned away, and all pending tasks are held in memory however many
        // arrive.
        ThreadPoolProfile piMessagesPollingPool = new ThreadPoolProfileBuilder("piMessagesPollingPool")
            .maxPoolSize(piMessagesPollingPoolSize)
            .poolSize(piMessagesPollingPoolSize)
            .maxQueueSize(Integer.MAX_VALUE)
            .build();

        ThreadPoolProfile integrationScenarioPreparationPool = new ThreadPoolProfileBuilder("integrationScenarioPreparationPool")
            .maxPoolSize(5)
            .poolSize(5)
            .maxQueueSize(50_000)
            .build();

        ThreadPoolProfile cpiTracePayloadsDownloadingPool = new ThreadPoolProfileBuilder("cpiTracePayloadsDownloadingPool")
            .maxPoolSize(cpiTracePayloadsDownloadingPoolSize)
            .poolSize(cpiTracePayloadsDownloadingPoolSize)
            .maxQueueSize(Integer.MAX_VALUE)
            .build();

        // The update and restore profiles both default to one thread through their consumers-limit
        // properties, so they run serially unless configured otherwise; their queues are capped at
        // 5_000 and 50_000.
        ThreadPoolProfile updateCpiIFlowDistributionConfigurationPool = new ThreadPoolProfileBuilder("updateCpiIFlowDistributionConfigurationPool")
            .maxPoolSize(updateCpiIFlowDistributionConfigurationPoolSize)
            .poolSize(updateCpiIFlowDistributionConfigurationPoolSize)
            .maxQueueSize(5_000)
            .build();

        ThreadPoolProfile restoreCpiArtifactPool = new ThreadPoolProfileBuilder("restoreCpiArtifactPool")
            .maxPoolSize(restoreCpiIFlowPoolSize)
            .poolSize(restoreCpiIFlowPoolSize)
            .maxQueueSize(50_000)
            .build();

        // alertsPool and alertsWithRetryStatusPool read separate properties, defaulting to 10 and
        // 5 threads, so the two are sized independently.
        ThreadPoolProfile alertsPool = new ThreadPoolProfileBuilder("alertsPool")
            .maxPoolSize(alertHandlerRouteConcurrentConsumersLimit)
            .poolSize(alertHandlerRouteConcurrentConsumersLimit)
            .maxQueueSize(Integer.MAX_VALUE)
            .build();

        ThreadPoolProfile alertsWithRetryStatusPool = new ThreadPoolProfileBuilder("alertsWithRetryStatusPool")
            .maxPoolSize(alertsWithRetryStatusLimit)
            .poolSize(alertsWithRetryStatusLimit)
            .maxQueueSize(Integer.MAX_VALUE)
            .build();

        // Registering only stores each profile under its id so routes can refer to it by name;
        // threads are created later, when something asks for an executor from that profile, and
        // the order of these calls does not matter because every id is distinct.
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cttSyncPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cttSyncObjectTypesPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cttSyncObjectsPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(pollingRequestsPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(piMessagesPollingPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(integrationScenarioPreparationPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(updateCpiIFlowDistributionConfigurationPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(restoreCpiArtifactPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cpiTracePayloadsDownloadingPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(alertsPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(alertsWithRetryStatusPool);
    }
}
