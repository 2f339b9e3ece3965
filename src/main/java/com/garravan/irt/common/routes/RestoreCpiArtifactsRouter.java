/*
 * Runs a restore of CPI packages and artifacts as a chain of Camel direct routes. An entry route
 * registers and checks the process, then a pre-synchronization route builds a synchronization
 * request and hands it to the shared filtering route. The restore route then restores packages and
 * artifacts before asking for a post-synchronization, whose result is handled by the finishing
 * route. Routes pass state through headers such as destinationRoute, restoreArtifactsResultStage,
 * requestId, organizationId and agent. One Hazelcast-backed idempotent repository, shared by the
 * package and artifact routes, keeps the same item from being restored twice at once.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.stereotype.Component;

/**
 * Lombok supplies the log field used by every log step and a constructor taking the final
 * Hazelcast instance, which Spring injects.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class RestoreCpiArtifactsRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() {

        // The repository is created once per configure call and captured by the route definitions
        // and the removal lambdas below; package keys and artifact keys share this one map.
        HazelcastIdempotentRepository restoreArtifactsIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "restoreArtifactsIdempotentRepository");

        // The entry route registers the process and checks objects before starting
        // pre-synchronization. If any step throws, the error is logged with the requestId and
        // finishRestoreArtifactsProcess runs in the catch block; on success the process stays open
        // for the later stages to finish.
        from("direct:restoreArtifactsEntryPoint").routeId("restoreArtifactsEntryPointRoute")
            .doTry()
                .bean("cpiArtifactsRestoringService", "registerCpiRestoreArtifactsProcess")
                .bean("cpiArtifactsRestoringService", "checkObjectsBeforeArtifactsRestore")
                .to("direct:startPreSynchronizationBeforeRestoringArtifacts")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Restoring of artifacts ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
            .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
        .endDoTry();

        // The stage is set to INITIAL_SYNCHRONIZATION and destinationRoute to
        // direct:restoreArtifacts before the request bean runs, so the service sees both headers.
        // The returned request becomes the body, and its agentId and the request itself are copied
        // into headers before the filtering route is called.
        from("direct:startPreSynchronizationBeforeRestoringArtifacts").routeId("startPreSynchronizationBeforeRestoringArtifactsRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:restoreArtifacts"))
                .setHeader("restoreArtifactsResultStage", constant(RestoreArtifactsResult.Stage.INITIAL_SYNCHRONIZATION))
                .bean("cpiArtifactsRestoringService", "createSynchronizationRequestForArtifactsRestoreProcess")
                .log(LoggingLevel.INFO, log,  "Starting synchronization before restoring of artifacts ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
            .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
        .endDoTry();

        // The finished synchronization arrives as the body and is kept in a header for the result
        // bean; if checkIfSynchronizationIsNotFailed throws, control goes to the catch block.
        // Packages are split and restored first, and since a split completes before the next step,
        // prepareArtifactsForRestore runs only after every package exchange returns. A package key
        // joins technical name and agent id, so PkgA with agent 5 gives PkgA|5, while artifacts
        // are keyed by id alone. A key already in the repository makes the consumer skip that
        // item.
        from("direct:restoreArtifacts").routeId("restoreArtifactsRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiArtifactsRestoringService", "processSynchronizationResultOfArtifactsRestoreProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .setHeader("agent", method("cpiArtifactsRestoringService", "getAgent"))
                .bean("cpiArtifactsRestoringService", "preparePackageForRestore")
                .split(body()).synchronous(true).executorService("restoreCpiArtifactPool")
                    .setHeader("restorePackageId", simple("${body.technicalName}|${header[agent].id}"))
                    .idempotentConsumer(simple("${header[restorePackageId]}"), restoreArtifactsIdempotentRepository)
                        .log(LoggingLevel.DEBUG, log, "Adding package technical name ${body.technicalName} to the queue for restoring packages.")
                        .delay(50).syncDelayed()
                        .end()
                        .to("direct:restorePackage")
                    .end()
                .end()
                .bean("cpiArtifactsRestoringService", "prepareArtifactsForRestore")
                .split(body()).synchronous(true).executorService("restoreCpiArtifactPool")
                    .setHeader("restoreArtifactId", simple("${body.id}"))
                    .idempotentConsumer(simple("${header[restoreArtifactId]}"), restoreArtifactsIdempotentRepository)
                        .log(LoggingLevel.DEBUG, log, "Adding artifact id ${body.id} to the queue for restoring artifacts.")
                        .delay(50).syncDelayed()
                        .end()
                        .to("direct:restoreArtifact")
                    .end()
                .end()
                .to("direct:startPostSynchronizationAfterRestoringArtifacts")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of restoring artifacts ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
            .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
        .endDoTry();

        // Restores one package. The finally block removes its restorePackageId key whether the
        // restore succeeded or threw, so the same package and agent can be restored by a later
        // run. The exception is not caught here and goes back to the split in the calling route.
        from("direct:restorePackage").routeId("restorePackageRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Restore package : ${body.technicalName} (organizationId: ${header.organizationId})")
                .bean("cpiArtifactsRestoringService", "restorePackage")
                .log(LoggingLevel.DEBUG, log, "Restore package task finished for ${body.technicalName} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing package entry ${body.technicalName} from idempotent repository.")
                .process(exchange -> restoreArtifactsIdempotentRepository.remove((String) exchange.getIn().getHeader("restorePackageId")))
            .end();

        // Same pattern as the package route, keyed by restoreArtifactId; removing the key in the
        // finally block keeps a failed artifact from staying blocked in the shared repository.
        from("direct:restoreArtifact").routeId("restoreArtifactRoute")
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Restore artifact : ${body.id} (organizationId: ${header.organizationId})")
                .bean("cpiArtifactsRestoringService", "restoreArtifact")
                .log(LoggingLevel.DEBUG, log, "Restore artifact task finished for ${body.id} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing artifact entry ${body.id} from idempotent repository.")
                .process(exchange -> restoreArtifactsIdempotentRepository.remove((String) exchange.getIn().getHeader("restoreArtifactId")))
            .end();

        // Mirrors the pre-synchronization route, with stage POST_SYNCHRONIZATION and
        // destinationRoute direct:finishRestoreArtifactsProcess, so the second synchronization
        // result ends at the finishing route.
        from("direct:startPostSynchronizationAfterRestoringArtifacts").routeId("startPostSynchronizationAfterRestoringArtifactsRoute")
            .doTry()
                .setHeader("destinationRoute", simple("direct:finishRestoreArtifactsProcess"))
                .setHeader("restoreArtifactsResultStage", constant(RestoreArtifactsResult.Stage.POST_SYNCHRONIZATION))
                .bean("cpiArtifactsRestoringService", "createSynchronizationRequestForArtifactsRestoreProcess")
                .log(LoggingLevel.INFO, log,  "Starting synchronization after restoring Artifacts ${body}.")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
            .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
        .endDoTry();

        // Checks the post-synchronization result the same way as the restore route, then closes
        // the process. Here finishRestoreArtifactsProcess sits in the finally block, so it runs
        // after a passed check and after a logged failure alike, while the earlier routes call it
        // only on error.
        from("direct:finishRestoreArtifactsProcess").routeId("finishRestoreArtifactsProcessRoute")
            .doTry()
                .setHeader("synchronizationFinishedEvent", body())
                .bean("cpiArtifactsRestoringService", "processSynchronizationResultOfArtifactsRestoreProcess")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .endDoTry()
            .doCatch(Throwable.class)
                .setHeader("errorMessage", simple("Processing of updating cpi artifact distribution configuration ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
            .endDoTry()
            .doFinally()
                .bean("cpiArtifactsRestoringService", "finishRestoreArtifactsProcess")
            .endDoTry();
    }
}
