/*
 * Defines the Camel routes that run each migration step asynchronously: two check routes, two
 * migration routes, a post-processing route fed by synchronization events, a finish route and a
 * failure route. The check routes and the post-processing route end on the finish route. The
 * migration routes instead hand a synchronization request to the core synchronization filtering
 * route. Every route except the failure route wraps its work in doTry/doCatch, stores its own
 * route id in the failedRoute header and forwards the exchange to the failure route, which builds
 * an error message and finalizes the process.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangeProperty;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MigrationProcessPipeline extends RouteBuilder {

    /**
     * SEDA queue endpoints decouple the caller from the work. With purgeWhenStopping, messages
     * still queued and not yet consumed are discarded when the route stops.
     */
    public static final String MIGRATION_CHECK_ROUTE = "seda:migrationCheck?purgeWhenStopping=true";
    public static final String MIGRATION_ROUTE = "seda:migrateFromPiToCpi?purgeWhenStopping=true";
    public static final String OPERATION_MAPPING_MIGRATION_CHECK_ROUTE = "seda:operationMappingMigrationCheck?purgeWhenStopping=true";
    public static final String OPERATION_MAPPING_MIGRATION_ROUTE = "seda:migrateOperationMappingFromPiToCpi?purgeWhenStopping=true";

    /**
     * A direct endpoint runs synchronously on the thread that caught the exception, so the failure
     * route still sees the caught-exception property and the failedRoute header of the same
     * exchange.
     */
    public static final String FINISH_MIGRATION_WITH_FAILURE_ROUTE = "direct:finishMigrationProcessAfterFailure";
    public static final String FINISH_MIGRATION_ROUTE = "seda:finishMigrationProcess?purgeWhenStopping=true";

    @Override
    public void configure() throws Exception {

        // The check only prepares data and then goes straight to finishing; no migration route is
        // triggered from here.
        from(MIGRATION_CHECK_ROUTE).routeId("migrationCheckRoute")
            .doTry()
                .bean("migrationService", "checkAndPrepareDataForMigration")
                .to(FINISH_MIGRATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
        .end();

        from(MIGRATION_ROUTE).routeId("migrateFromPiToCpiRoute")
            .doTry()
                .bean("migrationService", "buildIFlows")
                .split(body())
                    .bean("migrationService", "uploadIFlow")
                    .choice()
                        .when(simple("${header.deployIFlow} == true"))
                            .bean("migrationService", "deployIFlow")
                .endChoice().end()
                .end()
                .bean("migrationService", "uploadPartnerDirectoryObjects")
                .bean("migrationSettingsService", "saveMigrationSettings")
                .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForMigrationProcessContext")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
        .end();

        from(OPERATION_MAPPING_MIGRATION_CHECK_ROUTE).routeId("operationMappingMigrationCheckRoute")
            .doTry()
                .choice()
                    .when(simple("${header.b2bMode} == true"))
                        .bean("operationMappingMigrationService", "checkAndPrepareDataForB2BMigration")
                    .endChoice()
                    .otherwise()
                        .bean("operationMappingMigrationService", "checkAndPrepareDataForMigration")
                .endChoice()
                .end()
                .to(FINISH_MIGRATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
        .end();

        from(OPERATION_MAPPING_MIGRATION_ROUTE).routeId("migrateOperationMappingFromPiToCpiRoute")
            .doTry()
                .bean("operationMappingMigrationService", "buildIFlow")
                .choice()
                    .when(simple("${header.b2bMode} == true"))
                        .bean("operationMappingMigrationService", "createOrUpdateIFlowAndPackage")
                        .bean("operationMappingMigrationService", "createB2BObjects")
                        .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForB2BMigrationProcessContext")
                    .endChoice()
                    .otherwise()
                        .bean("operationMappingMigrationService", "uploadIFlow")
                        .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForOperationMappingMigrationProcessContext")
                .endChoice()
                .end()
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
        .end();

        // The body here is a synchronization finished event. The two headers are set outside doTry
        // so that the organization id and the original event remain on the exchange even if the
        // first post-processing bean fails.
        from("seda:migrationPostProcessing?purgeWhenStopping=true").routeId("migrationPostProcessingRoute")
            .setHeader("organizationId", simple("${body.synchronizationResult.organizationId}"))
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("migrationPostProcessingService", "fetchMigrationPostProcessingDataFromSynchronizationEvent")
                .setHeader("processId", simple("${body.processId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("migrationPostProcessingService", "postProcessIFlowIntegrationObjectAfterMigration")
                .bean("migrationPostProcessingService", "postProcessB2BMigrationItemsAfterMigration")
                .bean("migrationPostProcessingService", "postProcessSharedResources")
                .to(FINISH_MIGRATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
        .end();

        // Failures while finishing are also routed to the failure route, with this route's id
        // recorded.
        from(FINISH_MIGRATION_ROUTE).routeId("finishMigrationProcessRoute")
            .doTry()
                .bean("migrationProcessFinalizer", "finishMigrationProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "${body.processTitle} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_MIGRATION_WITH_FAILURE_ROUTE)
        .end();

        // This route has no doTry, so an exception here is not handled by any route in this class.
        // It uses the same finalizer as the success path, with an errorMessage header added first.
        from(FINISH_MIGRATION_WITH_FAILURE_ROUTE).routeId("finishMigrationProcessAfterFailureRoute")
            .setHeader("errorMessage").method(this, "prepareErrorMessage")
            .bean("migrationProcessFinalizer", "finishMigrationProcessIfRegistered");

    }

    /**
     * Reads the exception stored by doCatch in the EXCEPTION_CAUGHT property, together with the
     * failedRoute header. A LicenseException yields only its message, logged at warn. Any other
     * exception yields a full message logged at error. For example, a failure in
     * migrationCheckRoute gives "Error occurred in migrationCheckRoute. Cause: <message>.
     * Stacktrace:", followed by a platform line separator and the stack trace.
     */
    String prepareErrorMessage(@ExchangeProperty(Exchange.EXCEPTION_CAUGHT) Exception exception, @Header("failedRoute") String failedRoute) {
        if (exception instanceof LicenseException) {
            log.warn("License error occurred during migration: {}", exception.getMessage());
            return exception.getMessage();
        } else {
            String errorMessage = String.format("Error occurred in %s. Cause: %s. Stacktrace:%n%s", failedRoute, exception.getMessage(), ExceptionUtils.getStackTrace(exception));
            log.error(errorMessage);
            return errorMessage;
        }
    }

}
