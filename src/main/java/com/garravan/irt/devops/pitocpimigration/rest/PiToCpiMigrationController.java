/*
 * REST entry point for PI to CPI migration under /api/pi-to-cpi-migration. Check and migrate
 * requests, for whole scenarios and for operation mappings, get the caller's name, technical id
 * and organization stamped on them by withCurrentUser and are then handed to MigrationProcessApi.
 * The process endpoint reads a process context from MigrationProcessManager and returns it only to
 * a caller of the same organization. The receiver determination endpoint validates the
 * organization's license before building the XSLT. Every answer is wrapped in a ResponseDto,
 * either as data or as a message.
 */
package com.garravan.irt.devops.pitocpimigration.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.ReceiverDeterminationXsltService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicenseService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * PI to CPI migration: checks (with the preview of the iFlows) and migrations run as background
 * processes, followed by their process id; the receiver determination of a scenario is written as
 * an XSLT. The organization and user always come from the logged-in user.
 */
@Slf4j
@RestController
@RequestMapping("/api/pi-to-cpi-migration")
@RequiredArgsConstructor
public class PiToCpiMigrationController {

    /**
     * Starts checks and migrations; both check endpoints call its check method, and both migrate
     * endpoints call migratePreparedArchive.
     */
    private final MigrationProcessApi migrationProcessApi;
    /**
     * Holds the process contexts that getProcess looks up by id.
     */
    private final MigrationProcessManager migrationProcessManager;
    private final ReceiverDeterminationXsltService receiverDeterminationXsltService;
    private final LicenseService licenseService;
    /**
     * Source of the logged-in user and of their organization id; the values sent in request bodies
     * are never used for these.
     */
    private final UserServiceFacade userServiceFacade;

    @PostMapping("/check")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto check(@RequestBody MigrationCheckRequest request) {
        log.debug("POST /api/pi-to-cpi-migration/check. Request body: {}", request);
        // The request body is completed with the caller's identity before it is passed on, so the
        // check runs for the caller's organization.
        return ResponseDto.create().data(migrationProcessApi.check(withCurrentUser(request)));
    }

    @PostMapping("/migrate")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto migrate(@RequestBody MigrationRequest request) {
        log.debug("POST /api/pi-to-cpi-migration/migrate. Request body: {}", request);
        // Same path as check, but the request is handed to migratePreparedArchive.
        return ResponseDto.create().data(migrationProcessApi.migratePreparedArchive(withCurrentUser(request)));
    }

    @PostMapping("/operation-mapping/check")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto checkOperationMapping(@RequestBody OperationMappingMigrationCheckRequest request) {
        log.debug("POST /api/pi-to-cpi-migration/operation-mapping/check. Request body: {}", request);
        return ResponseDto.create().data(migrationProcessApi.check(withCurrentUser(request)));
    }

    @PostMapping("/operation-mapping/migrate")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto migrateOperationMapping(@RequestBody OperationMappingMigrationRequest request) {
        log.debug("POST /api/pi-to-cpi-migration/operation-mapping/migrate. Request body: {}", request);
        return ResponseDto.create().data(migrationProcessApi.migratePreparedArchive(withCurrentUser(request)));
    }

    /**
     * The progress of a process of the user's organization: its log, and when it is done its
     * preview or error.
     */
    @GetMapping("/process/{processId}")
    public ResponseDto getProcess(@PathVariable("processId") String processId) {
        log.debug("GET /api/pi-to-cpi-migration/process/{}", processId);
        MigrationProcessAbstractContext context = migrationProcessManager.getMigrationProcessAbstractContext(processId);
        // A process of another organization gets the same message as a missing one, so this branch
        // never returns another organization's context.
        if (!userServiceFacade.retrieveOrganizationId().equals(context.getOrganizationId())) {
            return ResponseDto.create().message(String.format("Process %s is not found", processId));
        }
        return ResponseDto.create().data(context);
    }

    @PostMapping("/receiver-determination-xslt")
    public ResponseDto buildReceiverDeterminationXslt(@RequestBody BuildReceiverDeterminationXsltRequest request) {
        log.debug("POST /api/pi-to-cpi-migration/receiver-determination-xslt. Request body: {}", request);
        // The organization comes from the logged-in user and is used for both the license check
        // and the build.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // The license is validated before anything is built, so an organization failing it gets no
        // XSLT.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(organizationId, true, false);
        return ResponseDto.create().data(receiverDeterminationXsltService.buildReceiverDeterminationXslt(request, organizationId));
    }

    /**
     * Overwrites the user name, technical id and organization of the request with those of the
     * logged-in user, whatever the body sent, and returns the same instance. The type parameter
     * keeps the request's concrete type, so the call to MigrationProcessApi resolves exactly as it
     * would with the original request.
     */
    private <T extends AbstractProcessRequest> T withCurrentUser(T request) {
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setOrganizationId(currentUser.getOrganizationId());
        return request;
    }
}
