/*
 * Serves the ticket endpoints under /api/ticket, each scoped to the organization that
 * UserServiceFacade reports for the caller. Endpoints that take a path id resolve the ticket
 * through the private getTicket, which accepts either kind of id and turns a missing ticket into
 * ObjectNotFoundException. Running a ticket looks up its testing template and hands it to
 * TemplateRunnerJob. A report is first prepared, which yields an id, and then built under that id;
 * it can later be listed or downloaded as a decompressed blob. Every result is wrapped in
 * ResponseDto except the download, which returns raw bytes as an attachment.
 */
package com.garravan.irt.devops.ticket.rest;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.jobs.TemplateRunnerJob;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.devops.ticket.TicketReportService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.rest.dto.ResponseDto;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tickets of the user's organization: get, search, run of their test suite and their Excel reports.
 */
@Slf4j
@RestController
@RequestMapping("/api/ticket")
@RequiredArgsConstructor
public class TicketController {

    /**
     * All five collaborators are final and injected through the Lombok-generated constructor, so
     * the controller keeps no state between requests.
     */
    private final TicketSearchService ticketSearchService;
    private final UserServiceFacade userServiceFacade;
    private final TestingTemplateDao testingTemplateDao;
    private final TemplateRunnerJob templateRunnerJob;
    private final TicketReportService ticketReportService;

    @GetMapping(value = "/{ticketIdOrTechnicalTicketId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketById(@PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId) {
        log.debug("GET /api/ticket/{}", ticketIdOrTechnicalTicketId);
        // Goes through getTicket, so an unknown id produces ObjectNotFoundException rather than
        // empty data.
        return ResponseDto.create().data(getTicket(ticketIdOrTechnicalTicketId));
    }

    @PostMapping(value = "/search", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTickets(@RequestBody TicketsSearchRequestV1 request) {
        log.debug("POST /api/ticket/search {}", request);
        // The organization id comes from the caller, not from the request body, and
        // toTicketSearchCriteria fixes it into the criteria before the search runs.
        return ResponseDto.create().data(ticketSearchService.searchByCriteria(request.toTicketSearchCriteria(userServiceFacade.retrieveOrganizationId()), false));
    }

    /**
     * Runs the ticket's test suite; the id of the suite run is in the custom property
     * "testingTemplateRunId".
     */
    @PostMapping(value = "/{ticketIdOrTechnicalTicketId}/run", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTicket(@PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
                                 @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
                                 @RequestBody RunTicketOnTestSystemsRequestV1 request) {
        log.debug("POST /api/ticket/{}/run {}, disableAutomaticPolling={}", ticketIdOrTechnicalTicketId, request, disableAutomaticPolling);
        // Fetched once and used for both the template lookup and the run, so both work in the same
        // organization.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        Ticket ticket = getTicket(ticketIdOrTechnicalTicketId);
        TestingTemplateSearchCriteria criteria = new TestingTemplateSearchCriteria(organizationId);
        // The criteria is built even when the ticket has no template id, but the next line does
        // not query with it in that case.
        criteria.setTestingTemplateIds(List.of(String.valueOf(ticket.getTestingTemplateId())));
        List<TestingTemplate> testingTemplates = ticket.getTestingTemplateId() == null ? List.of() : testingTemplateDao.searchByCriteria(criteria, false);
        // Rejects the run when no template is found or when the first result has a null or empty
        // test case list; only that first result is ever run.
        if (testingTemplates.isEmpty() || testingTemplates.get(0).getTestCaseIds() == null || testingTemplates.get(0).getTestCaseIds().isEmpty()) {
            throw new ApplicationException(String.format("Ticket %s has no test suite with test cases to run", ticket.getTechnicalTicketId()));
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case. The default "true"
        // therefore disables automatic polling, while a value such as "yes" or "1" parses to false
        // and leaves polling on.
        TestingTemplateRun testingTemplateRun = templateRunnerJob.runTestingTemplate(testingTemplates.get(0), organizationId,
            Boolean.parseBoolean(disableAutomaticPolling));
        // The run id is returned as the custom property testingTemplateRunId, not as the response
        // data.
        return ResponseDto.create().message("Ticket's test suite is started").customProperty("testingTemplateRunId", testingTemplateRun.getId());
    }

    /**
     * Builds the ticket's Excel report and keeps it; its id is the data.
     */
    @PostMapping(value = "/{ticketIdOrTechnicalTicketId}/report", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildTicketReport(@PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId) throws Exception {
        log.debug("POST /api/ticket/{}/report", ticketIdOrTechnicalTicketId);
        // The order matters: prepare returns the report id, build then works under that same id,
        // and that id is the response data.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        Ticket ticket = getTicket(ticketIdOrTechnicalTicketId);
        String reportId = ticketReportService.prepareTicketReport(organizationId, ticket.getId());
        ticketReportService.buildTicketReport(reportId, organizationId, ticket.getId());
        return ResponseDto.create().data(reportId);
    }

    @GetMapping(value = "/{ticketIdOrTechnicalTicketId}/reports", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketReports(@PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId) {
        log.debug("GET /api/ticket/{}/reports", ticketIdOrTechnicalTicketId);
        return ResponseDto.create().data(ticketReportService.getTicketReports(userServiceFacade.retrieveOrganizationId(), getTicket(ticketIdOrTechnicalTicketId).getId()));
    }

    @GetMapping(value = "/report/{reportId}")
    public ResponseEntity<byte[]> downloadTicketReport(@PathVariable("reportId") String reportId) throws IOException {
        log.debug("GET /api/ticket/report/{}", reportId);
        // The report is looked up under the caller's organization, and the payload is decompressed
        // in place before it is read for the body.
        BlobStoreEntry report = ticketReportService.getTicketReportById(reportId, userServiceFacade.retrieveOrganizationId());
        report.decompress();
        // The file name joins the stored name and extension with a dot; for example, name
        // "tickets" and extension "xlsx" give tickets.xlsx. The bytes are sent as octet-stream
        // with an attachment disposition.
        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename(report.getDeserializedAdditionalData().getName() + "." + report.getDeserializedAdditionalData().getExtension()).build().toString())
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .body(report.getPayload());
    }

    /**
     * Used by every endpoint that takes a path id. The path value may be a ticket id or a
     * technical ticket id and is passed to the search service unchanged, together with the
     * caller's organization.
     */
    private Ticket getTicket(String ticketIdOrTechnicalTicketId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketIdOrTechnicalTicketId, userServiceFacade.retrieveOrganizationId(), false, false);
        // A null result becomes ObjectNotFoundException, and the message names the id exactly as
        // the caller gave it.
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Ticket %s is not found", ticketIdOrTechnicalTicketId));
        }
        return ticket;
    }
}
