/*
 * Serves the public versioned ticket API under /api/v1/ticket, mostly by delegating to other
 * services and mapping their domain results to V1 DTOs. Run, search and get-by-id go through the
 * internal TicketController, and their ResponseDto payloads are unwrapped and cast. Create
 * endpoints check landscape access, then create the ticket on behalf of the current user. The
 * next-ticket, start-transport, import and resolve endpoints validate the request, build
 * ExternalTicketIdLookupCriteria and call a dedicated public API service. Start-transport and
 * import return a process id plus a result path, which the two result endpoints read back only
 * within the caller's organization.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingRequestParametersException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.publicapiservice.NextTicketCreationPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.TicketImportPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.TicketResolutionPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.TransportPreparationPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.ticket.rest.TicketController;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateNextTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ProcessIdResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ResolveTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ResolveTicketResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketStructMapperV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.mapper.TicketPublicApiV1Mapper;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.rest.dto.ResponseDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v1/ticket")
@AllArgsConstructor
public class TicketControllerV1 {
    /**
     * Internal controller reused for run, search and get; its ResponseDto results are unwrapped
     * here rather than returned directly.
     */
    private final TicketController ticketController;
    private final TicketImportPublicApiService ticketImportPublicApiService;
    private final NextTicketCreationPublicApiService nextTicketCreationPublicApiService;
    private final TransportPreparationPublicApiService transportPreparationPublicApiService;
    private final TicketResolutionPublicApiService ticketResolutionPublicApiService;
    private final TicketCreationService ticketCreationService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final UserServiceFacade userServiceFacade;
    /**
     * Used only to read transport-creation results for processes started through startTransport.
     */
    private final CreateTransportsProcessApi createTransportsProcessApi;
    /**
     * Used only to read import process state for processes started through importObjects.
     */
    private final TransportProcessManager transportProcessManager;

    @Operation(summary = "Run ticket on test systems")
    @PreAuthorize("hasAuthority('ticket:run')")
    @PostMapping(
        value = "/{ticketIdOrTechnicalTicketId}/run",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Ticket was run"
        )
    )
    public RunTicketResponseV1 runTicket(
        @PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTicketOnTestSystemsRequestV1 runTicketRequest
    ) {
        // disableAutomaticPolling stays a String defaulting to "true"; any parsing of it is left
        // to the internal controller.
        ResponseDto responseDto = ticketController.runTicket(ticketIdOrTechnicalTicketId, disableAutomaticPolling, runTicketRequest);
        // The run id comes from a named custom property of the internal response, so the V1
        // response carries only that value.
        String testingTemplateRunId = responseDto.getCustomStringProperty("testingTemplateRunId");
        return new RunTicketResponseV1(testingTemplateRunId);
    }

    @Operation(summary = "Search tickets")
    @PreAuthorize("hasAuthority('ticket:read')")
    @PostMapping(
        path = "/search",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public List<TicketV1> searchTickets(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        // Overwrites whatever the caller sent, so every search through this endpoint asks for
        // active transports info to be initialized.
        ticketsSearchRequestV1.setInitActiveTransportsInfo(true);
        ResponseDto responseDto = ticketController.searchTickets(ticketsSearchRequestV1);
        // Unchecked cast: it relies on the internal search placing a List of Ticket in the data
        // field; other element types would fail only later, during mapping.
        List<Ticket> tickets = (List<Ticket>) responseDto.getData();
        return TicketStructMapperV1.INSTANCE.ticketListToTicketV1List(tickets);
    }

    @Operation(summary = "Get ticket")
    @PreAuthorize("hasAuthority('ticket:read')")
    @GetMapping(
        path = "/{ticketIdOrTechnicalTicketId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 getTicketById(@PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId) {
        ResponseDto responseDto = ticketController.getTicketById(ticketIdOrTechnicalTicketId);
        // The cast assumes the internal lookup stores a Ticket as data; a null payload passes the
        // cast and goes to the mapper as null.
        Ticket ticket = (Ticket) responseDto.getData();
        return TicketStructMapperV1.INSTANCE.ticketToTicketV1(ticket);
    }

    @Operation(summary = "Create ticket")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createTicket(@RequestBody CreateTicketRequestV1 createTicketRequestV1) {
        log.info("POST /api/v1/ticket: {}", createTicketRequestV1);
        // The validator's result is not used, so a rejection has to surface as an exception, which
        // stops the call before the user lookup and ticket creation.
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_TICKET,
            createTicketRequestV1.getLandscapeId()
        );
        // The creator's technical id and organization id come from the authenticated user, not
        // from the request body.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Same creation service as the by-names endpoint, with the request identifying its
        // landscape by id.
        Ticket ticket = ticketCreationService.createTicket(
            createTicketRequestV1,
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId()
        );
        return TicketStructMapperV1.INSTANCE.ticketToTicketV1(ticket);
    }

    @Operation(summary = "Create ticket with tracked objects")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(
        path = "/by-names",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createTicketByNames(@RequestBody CreateTicketRequestByNamesV1 createTicketRequestByNamesV1) {
        log.info("POST /api/v1/ticket/by-names: {}", createTicketRequestByNamesV1);
        // Same flow as createTicket, but access is checked by landscape name because this request
        // refers to objects by name.
        landscapeAccessValidator.validateByLandscapeName(
            LandscapeAccessValidator.Operation.CREATE_TICKET,
            createTicketRequestByNamesV1.getLandscapeName()
        );
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Ticket createdTicket = ticketCreationService.createTicket(
            createTicketRequestByNamesV1,
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId()
        );
        TicketV1 ticketV1 = TicketStructMapperV1.INSTANCE.ticketToTicketV1(createdTicket);
        log.debug("POST /api/v1/ticket/by-names: {} successfully finished", createTicketRequestByNamesV1);
        return ticketV1;
    }

    @Operation(summary =
        "Creates the new ticket for the next binary landscape in the chain based on results of the current ticket that should be found by criteria in request. " +
            "If several tickets are found by criteria - only latest one will be chosen. Use more specific search criteria when doing lookup by external ticket id (see available parameters in request). " +
            "Source ticket metadata like description, external ticket id and link and also successfully imported target objects will be copied to the new ticket. " +
            "Supported only for CPI/API Mgmt composite landscapes and tickets with development type. "
    )
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(
        path = "/next-ticket",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createNextTicket(@RequestBody CreateNextTicketRequestV1 request) {
        log.info("POST /api/v1/ticket/next-ticket: {}", request);
        // Request-level validation runs before the user lookup or any service call, so a malformed
        // request touches no ticket state.
        request.validate();
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Argument order here is organization id before technical id; the caller-supplied ticket
        // statuses narrow the external-id lookup.
        Ticket createdTicket = nextTicketCreationPublicApiService.createNextTicket(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                request.getTicketStatuses()
            ),
            request.getNextTicketName(),
            request.getTransportIdOrTechnicalId(),
            currentUser.getOrganizationId(),
            currentUser.getTechnicalId()
        );
        TicketV1 ticketV1 = TicketStructMapperV1.INSTANCE.ticketToTicketV1(createdTicket);
        log.debug("POST /api/v1/ticket/next-ticket: {} successfully finished", request);
        return ticketV1;
    }

    @Operation(summary =
        "Moves the ticket found by criteria in request to the transport stage and asynchronously creates transports. " +
            "If several tickets are found by criteria - only latest one will be chosen. Use more specific search criteria when doing lookup by external ticket id (see available parameters in request). " +
            "Supported only for CPI/API Mgmt composite landscapes and tickets with development type. "
    )
    @PreAuthorize("hasAuthority('transport:prepare')")
    @PostMapping(
        path = "/start-transport",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ProcessIdResponseV1 startTransport(@RequestBody StartTransportRequestV1 request) {
        log.info("POST /api/v1/ticket/start-transport: {}", request);
        request.validate();
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // No status list is passed in the criteria, so the external-id lookup is not narrowed by
        // status; the user's name is passed as well as both ids.
        String processId = transportPreparationPublicApiService.startTransport(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                null
            ),
            currentUser.getOrganizationId(),
            currentUser.getTechnicalId(),
            currentUser.getName()
        );
        log.debug("POST /api/v1/ticket/start-transport: {} successfully finished", request);
        // The returned path matches the mapping of getStartTransportsResult, so clients can poll
        // it with the same processId.
        return new ProcessIdResponseV1(processId, "/api/v1/ticket/start-transport/result/" + processId);
    }

    @Operation(summary = "Get result of transports creation process")
    @PreAuthorize("hasAuthority('transport:prepare')")
    @GetMapping(
        path = "/start-transport/result/{processId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public StartTransportProcessResultV1 getStartTransportsResult(@PathVariable("processId") String processId) {
        log.debug("GET /api/transport/start-transport-for-tickets/result/{}", processId);
        // The caller's organization id goes along with the process id, so the result lookup is
        // scoped to that organization.
        StartTransportsResult startTransportsResult = createTransportsProcessApi.getProcessResult(
            processId,
            userServiceFacade.retrieveOrganizationId()
        );
        return TicketPublicApiV1Mapper.INSTANCE.toStartTransportProcessResultV1(startTransportsResult);
    }

    @Operation(summary =
        "Asynchronously executes import of active transport for the ticket in transport stage found by criteria in request. " +
            "If several tickets are found by criteria - only latest one will be chosen. Use more specific search criteria when doing lookup by external ticket id (see available parameters in request). " +
            "Supported only for CPI/API Mgmt composite landscapes and tickets with development type. "
    )
    @PreAuthorize("hasAuthority('ticket:import')")
    @PostMapping(
        path = "/import",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ProcessIdResponseV1 importObjects(@RequestBody ImportTicketRequestV1 request) {
        log.info("POST /api/v1/ticket/import: {}", request);
        request.validate();
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Statuses are fixed to IN_TRANSPORT, so an external-id lookup only considers tickets
        // already moved to the transport stage; here the user's name precedes the technical id.
        String processId = ticketImportPublicApiService.findAndImportTransports(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                List.of(TicketStatus.IN_TRANSPORT)
            ),
            currentUser.getOrganizationId(),
            currentUser.getName(),
            currentUser.getTechnicalId()
        );
        // The path matches getImportResult's mapping; for example, process id p1 gives
        // /api/v1/ticket/import/result/p1.
        return new ProcessIdResponseV1(processId, "/api/v1/ticket/import/result/" + processId);
    }

    @Operation(summary = "Get result of import process")
    @PreAuthorize("hasAuthority('ticket:import')")
    @GetMapping(
        path = "/import/result/{processId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ImportProcessResultV1 getImportResult(@PathVariable("processId") String processId) {
        log.debug("GET /api/transport/import/result/{}", processId);
        // An empty Optional becomes null, so an unknown id and a foreign organization's process
        // fall into the single check below.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(processId).orElse(null);
        // Both cases raise the same message, so a caller cannot tell whether another
        // organization's process exists. ApplicationException is not one of the types handled at
        // the end of this controller, so it does not get their 400 or 404 mapping.
        if (transportProcess == null || !userServiceFacade.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            throw new ApplicationException(String.format("Can't find transport process by id %s", processId));
        }
        return TicketPublicApiV1Mapper.INSTANCE.toImportProcessResultV1(transportProcess);
    }

    @Operation(summary =
        "Resolves the ticket found by criteria if possible. " +
            "If several tickets are found by criteria - only latest one will be chosen. Use more specific search criteria when doing lookup by external ticket id (see available parameters in request). "
    )
    @PreAuthorize("hasAuthority('ticket:resolve')")
    @PostMapping(
        path = "/resolve",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResolveTicketResponseV1 resolveTicket(@RequestBody ResolveTicketRequestV1 request) {
        log.info("POST /api/v1/ticket/resolve: {}", request);
        request.validate();
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        ticketResolutionPublicApiService.resolveTicket(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                null
            ),
            TicketStructMapperV1.INSTANCE.toTicketTransition(request.getOperation()),
            currentUser.getOrganizationId(),
            currentUser.getName(),
            currentUser.getTechnicalId()
        );
        // Only RESOLVE yields "Ticket is resolved"; any other operation value is reported as
        // "Ticket is canceled". The message is built after the service returns, so a failing
        // resolution never reaches it.
        return new ResolveTicketResponseV1(
            String.format(
                "Ticket is %s",
                request.getOperation() == ResolveTicketRequestV1.Operation.RESOLVE ? "resolved" : "canceled"
            )
        );
    }

    /**
     * Catches MissingRequestParametersException thrown from this controller's handler methods and
     * answers with 400 and the exception's simple class name as the error type.
     */
    @ExceptionHandler(MissingRequestParametersException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleMissingRequestParametersExceptionException(final MissingRequestParametersException ex) {
        // Logged at error level with the stack trace before the body is built, so the cause is
        // kept even though the client sees only the message.
        log.error("MissingRequestParametersException was caught in the public ticket controller handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    /**
     * ObjectNotFoundException from this controller's methods becomes a 404 with the same error
     * body shape as the 400 handler.
     */
    @ExceptionHandler(ObjectNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ResponseDto handleObjectNotFoundException(final ObjectNotFoundException ex) {
        log.error("ObjectNotFoundException was caught in the public ticket controller handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }
}
