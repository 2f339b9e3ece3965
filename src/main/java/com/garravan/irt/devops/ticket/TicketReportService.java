/*
 * Builds Excel ticket reports and stores them as compressed blob store entries, and lists, fetches
 * and deletes those entries. Generation runs in two calls: prepareTicketReport inserts an
 * unfinished entry and returns its id. buildTicketReport later loads a template workbook and fills
 * its first five sheets from the ticket, its attached objects, its test cases, its last testing
 * template run and its transports, then writes the compressed workbook into that entry and marks
 * it finished. Most fill methods share one pattern: a styled template row is copied once per
 * record and filled, then the template row is removed and the rows below shifted up. Hyperlinks in
 * the sheets are built from a configured base URL.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TestingTemplateReportGenerationServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class TicketReportService {

    /**
     * Format used for every date written into the report sheets, including creation, attachment,
     * modification and approval dates.
     */
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm a";
    /**
     * Name given to a report entry; the first placeholder takes the ticket's technical id and the
     * second the build date as yyyyMMdd.
     */
    private static final String TICKET_REPORT_NAME = "irt-ticket-report-%s-%s";

    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final AgentMapper agentMapper;
    private final TestingTemplateRunMapper testingTemplateRunMapper;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final TicketSearchService ticketSearchService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TestingTemplateReportGenerationServiceFacade testingTemplateReportGenerationServiceFacade;
    private final UserServiceFacade userServiceFacade;
    /**
     * Template workbook read on every build; it must hold at least five sheets, and the fill
     * methods write into fixed rows and columns of them.
     */
    private final Resource ticketReportTemplate;
    /**
     * Base address of the web UI from the report.url property; the fill methods append a slash
     * when it lacks one and then a route pattern, so "base" and "base/" both yield
     * "base/#/devops/tickets/%s".
     */
    private final String contextUrl;

    /**
     * Dependencies come from the Spring context; the template is the classpath resource
     * TicketReportTemplate.xlsx and the base URL is the report.url property.
     */
    public TicketReportService(BlobStoreEntryMapper blobStoreEntryMapper,
                               AgentMapper agentMapper,
                               TestingTemplateRunMapper testingTemplateRunMapper,
                               TrackedObjectDao trackedObjectDao,
                               TransportDao transportDao,
                               TicketSearchService ticketSearchService,
                               TransportModelInitializationService transportModelInitializationService,
                               TestingTemplateReportGenerationServiceFacade testingTemplateReportGenerationServiceFacade,
                               UserServiceFacade userServiceFacade,
                               @Value("classpath:TicketReportTemplate.xlsx") Resource ticketReportTemplate,
                               @Value("${report.url}") String contextUrl
    ) {
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.testingTemplateRunMapper = testingTemplateRunMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.transportDao = transportDao;
        this.ticketSearchService = ticketSearchService;
        this.testingTemplateReportGenerationServiceFacade = testingTemplateReportGenerationServiceFacade;
        this.userServiceFacade = userServiceFacade;
        this.ticketReportTemplate = ticketReportTemplate;
        this.contextUrl = contextUrl;
        this.transportModelInitializationService = transportModelInitializationService;
    }

    /**
     * Returns the ticket report entries of one ticket, without payloads. The ticket lookup serves
     * only as an existence check: a missing ticket raises ApplicationException instead of giving
     * an empty list. Entries are then searched for the whole organization by type and narrowed in
     * memory by the ticket id stored in their additional data.
     */
    public List<BlobStoreEntry> getTicketReports(String organizationId, String ticketId) {
        log.debug("#getTicketReports(String organizationId, String ticketId): {}, {}", organizationId, ticketId);
        Assert.notNull(organizationId, "Organization id must be not null!");
        Assert.notNull(ticketId, "Ticket id must be not null!");
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId,
            false, false);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setEntryType(BlobStoreEntryType.TICKET_REPORT.toString());
        List<BlobStoreEntry> ticketReports = blobStoreEntryMapper.searchWithoutPayloadsByCriteria(blobStoreEntrySearchCriteria);
        // The filter removes non-matching entries from the list in place, so the returned list is
        // the same object the mapper produced.
        CollectionUtils.filter(ticketReports, ticketReport ->
            ticket.getId().equals(ticketReport.getDeserializedAdditionalData().getTicketId())
        );

        return ticketReports;
    }

    /**
     * Looks up a report by id within the given organization, so an entry belonging to another
     * organization is reported as not found with ApplicationException.
     */
    public BlobStoreEntry getTicketReportById(String reportId, String organizationId) {
        BlobStoreEntry reportEntry = this.blobStoreEntryMapper.getByIdAndOrganizationId(reportId, organizationId);
        if (reportEntry == null) {
            throw new ApplicationException(String.format("Can't find ticket report by id %s", reportId));
        }
        return reportEntry;
    }

    /**
     * Deletes by id only; if a build for this entry is still running, buildTicketReport later
     * finds the entry gone and logs it instead of writing the result.
     */
    public void deleteTicketReport(String reportId) {
        log.debug("#deleteTicketReport(String reportId): {}", reportId);
        blobStoreEntryMapper.deleteByIds(Collections.singletonList(reportId));
    }

    /**
     * First step of report generation, with parameters bound from Camel message headers. Creates
     * and inserts a TICKET_REPORT entry flagged as not finished and returns its id, which the
     * caller passes to buildTicketReport. Any failure, including a missing ticket, is logged and
     * rethrown as ApplicationException carrying the cause's message.
     */
    public String prepareTicketReport(@Header("organizationId") String organizationId,
                                      @Header("ticketId") String ticketId) {
        log.debug("#prepareTicketReport(String organizationId, String ticketId): {}, {}", organizationId, ticketId);
        String operationMappingUsageReportId;
        try {
            Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId,
                false, false);
            if (ticket == null) {
                throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
            }

            BlobStoreEntry operationMappingUsageReport = new BlobStoreEntry();
            operationMappingUsageReport.setOrganizationId(organizationId);
            operationMappingUsageReport.setEntryType(BlobStoreEntryType.TICKET_REPORT);
            operationMappingUsageReport.setCreationDate(new Date());
            // The entry starts with the compressed form of null as payload; buildTicketReport
            // replaces it with the compressed workbook and recomputes the size.
            operationMappingUsageReport.setPayload(ZipUtils.compress(null));
            operationMappingUsageReport.setPayloadSize(operationMappingUsageReport.getPayload().length);
            operationMappingUsageReport.setCompressed(true);
            operationMappingUsageReport.setDeserializedAdditionalData(new BlobStoreEntry.AdditionalData());
            operationMappingUsageReport.getDeserializedAdditionalData().setTicketId(ticket.getId());
            operationMappingUsageReport.getDeserializedAdditionalData().setFinished(false);
            // For technical id T-42 this gives irt-ticket-report-T-42- followed by the current
            // date as yyyyMMdd.
            operationMappingUsageReport.getDeserializedAdditionalData().setName(String.format(TICKET_REPORT_NAME,
                ticket.getTechnicalTicketId(), IrtUtils.getFormattedDate(new Date(), "yyyyMMdd")));
            operationMappingUsageReport.getDeserializedAdditionalData().setExtension("xlsx");

            // Additional data is held on the entry in deserialized form and is serialized before
            // insert, so that the ticket id, name and finished flag set above are written with the
            // entry.
            operationMappingUsageReport.serializeAdditionalData();
            this.blobStoreEntryMapper.insert(operationMappingUsageReport);
            // The id is read back after insert, so it is the one assigned when the entry was
            // stored.
            operationMappingUsageReportId = operationMappingUsageReport.getId();
        } catch (Exception ex) {
            log.error(String.format("Error occurred while building ticket report, ticket id %s: %s\n", ticketId, ExceptionUtils.getMessage(ex)), ex);
            throw new ApplicationException(String.format("Error occurred while building ticket report: %s\n", ExceptionUtils.getMessage(ex)), ex);
        }

        return operationMappingUsageReportId;
    }

    /**
     * Second step of report generation: fills the template workbook for the ticket and stores it
     * in the entry created by prepareTicketReport. Missing ids fail the assertions and a missing
     * ticket throws ApplicationException before any workbook work. Failures inside the try block
     * are logged and not rethrown, so the entry then keeps its finished flag false.
     */
    public void buildTicketReport(String ticketReportId, @Header("organizationId") String organizationId,
                                  @Header("ticketId") String ticketId) throws Exception {
        log.debug("#buildTicketReport(String ticketReportId, String organizationId, String ticketId): {}, {}, {}", ticketReportId, organizationId, ticketId);
        // Passed unchanged to the transport DAO calls and to the external Excel report build.
        boolean batchMode = false;
        Assert.notNull(organizationId, "Organization Id should not be null");
        Assert.notNull(ticketId, "Ticket Id should not be null");
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }

        // Resolves the creator's display name so the first sheet can show it as "name (email)";
        // when no user matches, only the stored creator value is shown.
        User user = this.userServiceFacade.getUserWithRolesByEmail(ticket.getCreatedBy());
        if (user != null) {
            ticket.setCreatedByDisplayedName(user.getName());
        }
        // Rewrites each attached object's changeBy through the organization's user name map before
        // the second sheet is filled; values with no entry in the map are left as they are.
        Map<String, String> sapUserNameToIrtUserName = this.userServiceFacade.getSapUserNameToIrtUserName(organizationId, false);
        for(TrackedObject trackedObject : ticket.getCttProObjects()) {
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if(sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }

        InputStream inputStream = null;
        InputStream testingTemplateRunExcelReportInputStream = null;
        XSSFWorkbook ticketReportWorkbook = null;
        XSSFWorkbook testingTemplateRunExcelReportWorkbook = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // The template stream and the workbook built from it are both closed in the finally
            // block, whether filling succeeds or not.
            inputStream = ticketReportTemplate.getInputStream();
            ticketReportWorkbook = new XSSFWorkbook(inputStream);

            // fill 1-st sheet
            fillCommonTicketInformation(ticketReportWorkbook.getSheetAt(0), ticket);

            // fill 2-nd sheet
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            // Agents are loaded once for all attached objects, then passed as an id map so each
            // row can show its agent's system id.
            agentSearchCriteria.setAgentIds(Utils.getValuesList(ticket.getCttProObjects(), TrackedObject::getAgentId));
            List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
            fillAttachedObjects(ticketReportWorkbook.getSheetAt(1), ticket.getCttProObjects(), Utils.buildIdToObjectMap(agents, AbstractEntity::getId));

            // fill 3-rd sheet
            fillTestCases(ticketReportWorkbook.getSheetAt(2), ticket.getTestCases());


            // fill 4-th sheet
            TestingTemplateRun testingTemplateRun = testingTemplateRunMapper.selectLastTestingTemplateRun(ticket.getTestingTemplateId(), organizationId);
            // The fourth sheet is filled only when the last run of the ticket's testing template
            // has an Excel report id. For EXCEL_REPORT the stored workbook is loaded and
            // decompressed; for BUNDLED_CSV_REPORT a workbook is built through the report facade,
            // still gated on the Excel report id. Any other report type, or no run, leaves the
            // fourth sheet as it is in the template. Only the first sheet of the run report is
            // copied.
            if (testingTemplateRun != null && testingTemplateRun.getExcelReportId() != null && TestingReportType.EXCEL_REPORT.equals(testingTemplateRun.getReportType())) {
                BlobStoreEntry testingTemplateRunReport = blobStoreEntryMapper.getById(testingTemplateRun.getExcelReportId());
                if (testingTemplateRunReport == null) {
                    throw new ApplicationException(String.format("Cannot find excel report for last test suite run with id %s", testingTemplateRun.getId()));
                }
                // The blob payload is stored compressed and is decompressed here so POI can parse
                // it as a workbook.
                testingTemplateRunReport.decompress();
                testingTemplateRunExcelReportInputStream = new ByteArrayInputStream(testingTemplateRunReport.getPayload());
                testingTemplateRunExcelReportWorkbook = new XSSFWorkbook(testingTemplateRunExcelReportInputStream);
                fillReport(ticketReportWorkbook.getSheetAt(3), testingTemplateRunExcelReportWorkbook.getSheetAt(0));
            } else if (testingTemplateRun != null && testingTemplateRun.getExcelReportId() != null && TestingReportType.BUNDLED_CSV_REPORT.equals(testingTemplateRun.getReportType())) {
                byte[] excelReport = testingTemplateReportGenerationServiceFacade.buildExcelReport(testingTemplateRun.getId(), organizationId, batchMode);
                if (excelReport == null) {
                    throw new ApplicationException(String.format("Cannot build excel report for last test suite run with id %s", testingTemplateRun.getId()));
                }
                testingTemplateRunExcelReportInputStream = new ByteArrayInputStream(excelReport);
                testingTemplateRunExcelReportWorkbook = new XSSFWorkbook(testingTemplateRunExcelReportInputStream);
                fillReport(ticketReportWorkbook.getSheetAt(3), testingTemplateRunExcelReportWorkbook.getSheetAt(0));
            }

            // fill 5-th sheet
            List<Transport> transportsToPrintInTheReport = new ArrayList<>();
            // Transports for the fifth sheet: a CTS root transport on the PRO platform is replaced
            // by its child transports and the root itself is never printed, so a root without
            // children contributes nothing. All other transports are printed as they are.
            for(Transport transport : ticket.getTransports()) {
                if(Platform.PRO.equals(transport.getLandscape().getPlatform()) && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                    List<String> childTransportIds = this.transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), batchMode);
                    if(CollectionUtils.isNotEmpty(childTransportIds)) {
                        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
                        transportSearchCriteria.setTransportIds(childTransportIds);
                        transportsToPrintInTheReport.addAll(this.transportDao.searchByCriteria(transportSearchCriteria, batchMode));
                    }
                } else {
                    transportsToPrintInTheReport.add(transport);
                }
            }
            // Display names are filled before fillTransports, which prints created-by and
            // imported-by as "name (id)" when a display name is present.
            transportModelInitializationService.initUserDisplayedNames(transportsToPrintInTheReport, organizationId);
            fillTransports(ticketReportWorkbook.getSheetAt(4), transportsToPrintInTheReport, organizationId);

            // The workbook is written before the entry is reloaded, so a failure while writing
            // leaves the stored entry untouched.
            ticketReportWorkbook.write(outputStream);
            // The entry is fetched again by id, which detects a report deleted while it was being
            // built; in that case the built workbook is dropped and only logged.
            BlobStoreEntry operationMappingUsageReport = this.blobStoreEntryMapper.getById(ticketReportId);
            if(operationMappingUsageReport != null) {
                operationMappingUsageReport.setPayload(ZipUtils.compress(outputStream.toByteArray()));
                operationMappingUsageReport.setPayloadSize(operationMappingUsageReport.getPayload().length);
                // Setting finished together with the new payload is what marks the report ready;
                // additional data is serialized again so the flag is stored with the update.
                operationMappingUsageReport.getDeserializedAdditionalData().setFinished(true);
                operationMappingUsageReport.serializeAdditionalData();
                this.blobStoreEntryMapper.update(operationMappingUsageReport);
            } else {
                log.info("Ticket report with id {} was deleted.", ticketReportId);
            }
        } catch (Exception ex) {
            // The exception is logged with its stack trace and not rethrown; the entry stays as
            // prepareTicketReport left it, with finished false.
            log.error(String.format("Error occurred while building ticket report, ticket id %s: %s\n", ticketId, ExceptionUtils.getMessage(ex)), ex);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (ticketReportWorkbook != null) {
                ticketReportWorkbook.close();
            }
            if (testingTemplateRunExcelReportInputStream != null) {
                testingTemplateRunExcelReportInputStream.close();
            }
            if (testingTemplateRunExcelReportWorkbook != null) {
                testingTemplateRunExcelReportWorkbook.close();
            }
            outputStream.close();
        }
    }

    /**
     * Fills the first sheet, whose values go in column 1 at fixed rows: 3 technical id linked to
     * the ticket page, 4 name, 5 type, 6 status, 7 creation date, 8 creator, 9 release linked to
     * its page, 10 assignee, 11 external ticket. Rows from 12 on move, because each list of
     * related tickets can insert rows.
     */
    private void fillCommonTicketInformation(XSSFSheet informationSheet, Ticket ticket) {
        XSSFCreationHelper creationHelper = informationSheet.getWorkbook().getCreationHelper();
        // Both patterns add a slash only when the base URL lacks one, so the route always follows
        // exactly one slash.
        String urlReleasePattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/devops/release/%s";
        String urlTicketPattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/devops/tickets/%s";
        Hyperlink ticketHyperLink = creationHelper.createHyperlink(HyperlinkType.URL);

        ticketHyperLink.setAddress(String.format(urlTicketPattern, ticket.getTechnicalTicketId()));
        informationSheet.getRow(3).getCell(1).setCellValue(ticket.getTechnicalTicketId());
        informationSheet.getRow(3).getCell(1).setHyperlink(ticketHyperLink);
        informationSheet.getRow(4).getCell(1).setCellValue(ticket.getName());
        informationSheet.getRow(5).getCell(1).setCellValue(ticket.getTicketType().getName());
        informationSheet.getRow(6).getCell(1).setCellValue(ticket.getStatus().getName());
        informationSheet.getRow(7).getCell(1).setCellValue(IrtUtils.getFormattedDate(ticket.getCreationDate(), DEFAULT_DATE_PATTERN));
        // Creator shown as "name (createdBy)" when a display name was resolved, otherwise
        // createdBy alone.
        informationSheet.getRow(8).getCell(1).setCellValue(StringUtils.isNotBlank(ticket.getCreatedByDisplayedName()) ? String.format("%s (%s)", ticket.getCreatedByDisplayedName(), ticket.getCreatedBy()) : ticket.getCreatedBy());
        // Without a release, row 9 keeps the template's content.
        if (ticket.getRelease() != null) {
            Hyperlink releaseHyperLink = creationHelper.createHyperlink(HyperlinkType.URL);
            releaseHyperLink.setAddress(String.format(urlReleasePattern, ticket.getReleaseId()));
            informationSheet.getRow(9).getCell(1).setCellValue(ticket.getRelease().getTitle());
            informationSheet.getRow(9).getCell(1).setHyperlink(releaseHyperLink);
        }

        informationSheet.getRow(10).getCell(1).setCellValue(ticket.getAssigneeEmail());
        // The link and the text are set separately: with a link but no external id the cell reads
        // "external ticket" and links to it; with only an id the cell shows the id without a link.
        if (StringUtils.isNotBlank(ticket.getExternalTicketLink())) {
            Hyperlink externalTicketLink = creationHelper.createHyperlink(HyperlinkType.URL);
            externalTicketLink.setAddress(ticket.getExternalTicketLink());
            informationSheet.getRow(11).getCell(1).setHyperlink(externalTicketLink);
        }
        if (StringUtils.isNotBlank(ticket.getExternalTicketId())) {
            informationSheet.getRow(11).getCell(1).setCellValue(ticket.getExternalTicketId());
        } else if (StringUtils.isNotBlank(ticket.getExternalTicketLink())) {
            informationSheet.getRow(11).getCell(1).setCellValue("external ticket");
        }
        // Row layout from here, traced: with no related tickets the depends-on row is 12,
        // dependents 13, tags 14, description 15. With three depends-on ids the helper fills rows
        // 12 to 14 and returns 14, so dependents land on 15, tags on 16 and description on 17.
        int currentRow = 12;
        // The helper reads the first element without a size check, so it is called only for a
        // non-empty list; an empty list leaves the template row as it is.
        if (!CollectionUtils.isEmpty(ticket.getDependsOnTechnicalTicketIds())) {
            currentRow = setHyperLinksAndValuesFromArrayList(informationSheet, creationHelper, new ArrayList<>(ticket.getDependsOnTechnicalTicketIds()), urlTicketPattern, currentRow);
        }
        currentRow++;
        if (!CollectionUtils.isEmpty(ticket.getDependentTechnicalTicketIds())) {
            currentRow = setHyperLinksAndValuesFromArrayList(informationSheet, creationHelper, new ArrayList<>(ticket.getDependentTechnicalTicketIds()), urlTicketPattern, currentRow);
        }
        currentRow++;
        // Tag names joined with ", ", for example tags a and b give "a, b".
        informationSheet.getRow(currentRow).getCell(1).setCellValue(StringUtils.join(ticket.getTags().stream().map(Tag::getName).collect(Collectors.toList()), ", "));
        currentRow++;
        informationSheet.getRow(currentRow).getCell(1).setCellValue(ticket.getDescriptionLog());
    }

    /**
     * Fills the second sheet. Row 3 is the styled template row and is copied to rows 4, 5 and so
     * on, one per attached object. With two objects the copies go to rows 4 and 5 and currentRow
     * ends at 6; row 3 is then removed and rows 4 to 5 shifted up one, so the data ends in rows 3
     * and 4. With no objects the template row stays unchanged.
     */
    private void fillAttachedObjects(XSSFSheet attachedObjectsSheet, List<TrackedObject> attachedObjects, Map<String, Agent> agentIdToAgent) {
        int currentRow = 4;
        for (TrackedObject attachedObject : attachedObjects) {
            attachedObjectsSheet.copyRows(3, 3, currentRow, new CellCopyPolicy());
            attachedObjectsSheet.getRow(currentRow).getCell(0).setCellValue(attachedObject.getName());
            attachedObjectsSheet.getRow(currentRow).getCell(1).setCellValue(attachedObject.getVersion());
            attachedObjectsSheet.getRow(currentRow).getCell(2).setCellValue(attachedObject.getRevision());
            // Objects whose agent was not returned by the search get an empty system id instead of
            // failing.
            attachedObjectsSheet.getRow(currentRow).getCell(3).setCellValue(agentIdToAgent.containsKey(attachedObject.getAgentId()) ? agentIdToAgent.get(attachedObject.getAgentId()).getSystemId() : "");
            attachedObjectsSheet.getRow(currentRow).getCell(4).setCellValue(IrtUtils.getFormattedDate(attachedObject.getAttachedToTicketAt(), DEFAULT_DATE_PATTERN));
            attachedObjectsSheet.getRow(currentRow).getCell(5).setCellValue(attachedObject.getObjectType().getTitle());
            attachedObjectsSheet.getRow(currentRow).getCell(6).setCellValue(attachedObject.getRegistryType().getTitle());
            attachedObjectsSheet.getRow(currentRow).getCell(7).setCellValue(attachedObject.getChangeBy());
            attachedObjectsSheet.getRow(currentRow).getCell(8).setCellValue(IrtUtils.getFormattedDate(attachedObject.getLastChangeDate(), DEFAULT_DATE_PATTERN));
            currentRow++;
        }
        if (CollectionUtils.isNotEmpty(attachedObjects)) {
            attachedObjectsSheet.removeRow(attachedObjectsSheet.getRow(3));
            attachedObjectsSheet.shiftRows(4, currentRow - 1, -1);
        }
    }

    /**
     * Fills the third sheet with one row per test case using the same copy, fill, remove and shift
     * steps as fillAttachedObjects: copies of template row 3 are placed from row 4, then row 3 is
     * removed and the block shifted up. Columns 1 and 2 come from the test case's agent object,
     * and columns 8 and 9 hold its received inbound and outbound counts.
     */
    private void fillTestCases(XSSFSheet testCaseSheet, List<TestCase> testCases) {
        int currentRow = 4;
        for (TestCase testCase : testCases) {
            testCaseSheet.copyRows(3, 3, currentRow, new CellCopyPolicy());
            testCaseSheet.getRow(currentRow).getCell(0).setCellValue(testCase.getAgentSystemId());
            testCaseSheet.getRow(currentRow).getCell(1).setCellValue(testCase.getAgentObject().getObjectType().getShortTitle());
            testCaseSheet.getRow(currentRow).getCell(2).setCellValue(testCase.getAgentObject().getEntityTitle());
            testCaseSheet.getRow(currentRow).getCell(3).setCellValue(testCase.getMessage());
            testCaseSheet.getRow(currentRow).getCell(4).setCellValue(testCase.getPartner());
            testCaseSheet.getRow(currentRow).getCell(5).setCellValue(IrtUtils.getFormattedDate(testCase.getCreationDate(), DEFAULT_DATE_PATTERN));
            testCaseSheet.getRow(currentRow).getCell(6).setCellValue(testCase.getCreatedBy());
            testCaseSheet.getRow(currentRow).getCell(7).setCellValue(testCase.getTestCaseType().name());
            testCaseSheet.getRow(currentRow).getCell(8).setCellValue(testCase.getReceivedInboundCount());
            testCaseSheet.getRow(currentRow).getCell(9).setCellValue(testCase.getReceivedOutboundCount());
            currentRow++;
        }

        if (CollectionUtils.isNotEmpty(testCases)) {
            testCaseSheet.removeRow(testCaseSheet.getRow(3));
            testCaseSheet.shiftRows(4, currentRow - 1, -1);
        }

    }

    /**
     * Copies the first sheet of a testing template run report into the fourth sheet. The title
     * cell and column 1 of rows 3 to 9 are copied as text. The result table is then copied from
     * source row 15 onward until the first missing row; each source row is written one row lower,
     * into a copy of template row 15, and afterwards template row 15 is removed and the block
     * shifted up so the rows line up with the source.
     */
    private void fillReport(XSSFSheet reportSheet, XSSFSheet templateReportSheet) {
        XSSFCreationHelper creationHelper = reportSheet.getWorkbook().getCreationHelper();

        reportSheet.getRow(0).getCell(0).setCellValue(getCellValueAsString(templateReportSheet.getRow(0).getCell(0)));
        for (int rowNumber = 3; rowNumber < 10; rowNumber++) {
            reportSheet.getRow(rowNumber).getCell(1).setCellValue(getCellValueAsString(templateReportSheet.getRow(rowNumber).getCell(1)));
        }

        // Traced: if source rows 15 and 16 exist and 17 does not, copies go to rows 16 and 17 and
        // currentRow stops at 18; removing row 15 and shifting rows 16 to 17 up one puts the data
        // in rows 15 and 16.
        int firstTableRow = 15;
        int currentRow = firstTableRow + 1;
        // Six fill styles are created per call, one per result status name; the status text in
        // column 0 of each source row selects the colour of that cell.
        Map<String, XSSFCellStyle> stylesMap = getStylesMap(reportSheet.getWorkbook());
        while (templateReportSheet.getRow(currentRow - 1) != null) {
            reportSheet.copyRows(firstTableRow, firstTableRow, currentRow, new CellCopyPolicy());
            reportSheet.getRow(currentRow).getCell(0).setCellStyle(stylesMap.get(getCellValueAsString(templateReportSheet.getRow(currentRow - 1).getCell(0))));
            reportSheet.getRow(currentRow).getCell(0).setCellValue(getCellValueAsString(templateReportSheet.getRow(currentRow - 1).getCell(0)));
            // Columns 1 to 18 are copied as text; a source cell carrying a hyperlink gets a new
            // URL link with the same address and the blue underlined link style.
            for (int columnInd = 1; columnInd < 19; columnInd++) {
                reportSheet.getRow(currentRow).getCell(columnInd).setCellValue(getCellValueAsString(templateReportSheet.getRow(currentRow - 1).getCell(columnInd)));
                if (templateReportSheet.getRow(currentRow - 1).getCell(columnInd).getHyperlink() != null) {
                    Hyperlink link = creationHelper.createHyperlink(HyperlinkType.URL);
                    link.setAddress(templateReportSheet.getRow(currentRow - 1).getCell(columnInd).getHyperlink().getAddress());
                    reportSheet.getRow(currentRow).getCell(columnInd).setHyperlink(link);
                    reportSheet.getRow(currentRow).getCell(columnInd).setCellStyle(getLinkStyle(reportSheet.getWorkbook()));
                }
            }

            currentRow++;
        }

        // Runs only when at least one source row was copied; otherwise template row 15 stays in
        // place.
        if (currentRow != firstTableRow + 1) {
            reportSheet.removeRow(reportSheet.getRow(firstTableRow));
            reportSheet.shiftRows(firstTableRow + 1, currentRow - 1, -1);
        }
    }

    /**
     * Fills the fifth sheet with one row per pair of source and target transport item of each
     * transport, using template row 3 as in the other sheets. Tracked objects and their agents are
     * fetched per transport so object names can be linked to their pages. An item whose tracked
     * object id is set but not found, or a found object whose agent is missing, throws
     * ApplicationException, which buildTicketReport logs.
     */
    private void fillTransports(XSSFSheet transportsSheet, List<Transport> transports,
                                String organizationId) {
        XSSFCreationHelper creationHelper = transportsSheet.getWorkbook().getCreationHelper();
        int currentRow = 4;

        String urlTransportPattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/devops/transport/%s";
        String urlTrackedObjectPattern = (contextUrl.endsWith("/") ? contextUrl : contextUrl + "/") + "#/ctt/agent/%s/object/%s";
        for (Transport transport : transports) {
            // A transport without a landscape is skipped with a warning, since its landscape items
            // and platform both come from the landscape.
            if (transport.getLandscape() == null) {
                log.warn(String.format("Transport with id %s hasn't got landscape!", transport.getId()));
                continue;
            }
            Landscape landscape = transport.getLandscape();
            // Each value array is read with index 0 as the source item and the remaining entries
            // as targets, so an array of length 1 produces no row and one of length 3 produces
            // two.
            Map<String, TransportItem[]> sourceTransportItemIdToTransportItemsMap = TransportItem.buildSourceTransportItemIdToTransportItemsMap(
                transport.getTransportItems(), landscape
            );
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemsMap = Utils.buildIdToObjectMap(
                landscape.getLandscapeItems(), AbstractEntity::getId
            );
            List<String> trackedObjectIds = new ArrayList<>();
            // Landscape items are attached to the transport items here because cells 3 and 5 read
            // each item's system description through getLandscapeItem.
            for (TransportItem transportItem : transport.getTransportItems()) {
                LandscapeItem landscapeItem = landscapeItemIdToLandscapeItemsMap.get(transportItem.getLandscapeItemId());
                transportItem.setLandscapeItem(landscapeItem);
                if (transportItem.getTrackedObjectId() != null) {
                    trackedObjectIds.add(transportItem.getTrackedObjectId());
                }
            }

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
            Set<String> agentIds = new HashSet<>();
            for(TrackedObject trackedObject : trackedObjects) {
                agentIds.add(trackedObject.getAgentId());
            }
            // Agents are resolved per transport from the distinct agent ids of its tracked
            // objects; the set removes duplicates before the search.
            Map<String, Agent> agentIdToAgentMap = getAgentIdToAgentMap(organizationId, new ArrayList<>(agentIds));
            Map<String, TrackedObject> trackedObjectIdToTrackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);
            trackedObjects = null;

            for (TransportItem[] transportItems : sourceTransportItemIdToTransportItemsMap.values()) {
                TransportItem sourceTransportItem = transportItems[0];
                for (int ind = 1; ind < transportItems.length; ind++) {
                    TransportItem transportItem = transportItems[ind];
                    transportsSheet.copyRows(3, 3, currentRow, new CellCopyPolicy());
                    Hyperlink link = creationHelper.createHyperlink(HyperlinkType.URL);
                    link.setAddress(String.format(urlTransportPattern, transport.getId()));
                    transportsSheet.getRow(currentRow).getCell(0).setCellValue(transport.getTechnicalTransportId());
                    transportsSheet.getRow(currentRow).getCell(0).setHyperlink(link);
                    transportsSheet.getRow(currentRow).getCell(1).setCellValue(transport.getStatus().name());
                    transportsSheet.getRow(currentRow).getCell(2).setCellValue(transport.getLandscape().getName());
                    transportsSheet.getRow(currentRow).getCell(3).setCellValue(sourceTransportItem.getLandscapeItem().getSystemDescription());
                    // Source object cell: a found tracked object gives its name with a link; an
                    // item without tracked object id from a PRO transport under external
                    // management with XI metadata gives its stored name; an item with an id that
                    // is not found throws. In the remaining case the cell keeps what was copied
                    // from the template row.
                    if (trackedObjectIdToTrackedObjectMap.containsKey(sourceTransportItem.getTrackedObjectId())) {
                        TrackedObject trackedObject = trackedObjectIdToTrackedObjectMap.get(sourceTransportItem.getTrackedObjectId());
                        transportsSheet.getRow(currentRow).getCell(4).setCellValue(trackedObject.getName());
                        transportsSheet.getRow(currentRow).getCell(4).setHyperlink(getLinkToTrackedObject(creationHelper, urlTrackedObjectPattern, agentIdToAgentMap, trackedObject));
                    } else if (sourceTransportItem.getTrackedObjectId() == null
                        && sourceTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()
                        && sourceTransportItem.getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
                        transportsSheet.getRow(currentRow).getCell(4).setCellValue(sourceTransportItem.getTrackedObjectName());
                    } else if (sourceTransportItem.getTrackedObjectId() != null) {
                        throw new ApplicationException(String.format("Cannot find tracked object with id %s", sourceTransportItem.getTrackedObjectId()));
                    }
                    // The target object cell follows the same rules as the source cell, except
                    // that an item without tracked object id that is not externally managed gets
                    // an explicit empty value.
                    transportsSheet.getRow(currentRow).getCell(5).setCellValue(transportItem.getLandscapeItem().getSystemDescription());
                    if (trackedObjectIdToTrackedObjectMap.containsKey(transportItem.getTrackedObjectId())) {
                        TrackedObject trackedObject = trackedObjectIdToTrackedObjectMap.get(transportItem.getTrackedObjectId());
                        transportsSheet.getRow(currentRow).getCell(6).setCellValue(trackedObject.getName());
                        transportsSheet.getRow(currentRow).getCell(6).setHyperlink(getLinkToTrackedObject(creationHelper, urlTrackedObjectPattern, agentIdToAgentMap, trackedObject));
                    } else if (transportItem.getTrackedObjectId() == null
                        && transportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()
                        && transportItem.getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
                        transportsSheet.getRow(currentRow).getCell(6).setCellValue(transportItem.getTrackedObjectName());
                    } else if (transportItem.getTrackedObjectId() == null) {
                        transportsSheet.getRow(currentRow).getCell(6).setCellValue("");
                    } else if (transportItem.getTrackedObjectId() != null) {
                        throw new ApplicationException(String.format("Cannot find tracked object with id %s", transportItem.getTrackedObjectId()));
                    }
                    transportsSheet.getRow(currentRow).getCell(7).setCellValue(transportItem.getObjectModificationDate() != null ? IrtUtils.getFormattedDate(transportItem.getObjectModificationDate(), DEFAULT_DATE_PATTERN) : "");
                    transportsSheet.getRow(currentRow).getCell(8).setCellValue(StringUtils.isNotBlank(transport.getCreatedByDisplayedName()) ? String.format("%s (%s)", transport.getCreatedByDisplayedName(), transport.getCreatedBy()) : transport.getCreatedBy());
                    transportsSheet.getRow(currentRow).getCell(9).setCellValue(IrtUtils.getFormattedDate(transport.getCreationDate(), DEFAULT_DATE_PATTERN));


                    // The approval columns stay empty when no approval data applies.
                    String approvedBy = "";
                    Date approvedDate = null;
                    // Non-binary CPI landscapes keep approval per landscape item, looked up by the
                    // target item's landscape item id. Every other landscape uses the most recent
                    // transport-level approval whose status is APPROVED or DECLINED, so a declined
                    // review also fills these columns.
                    if (Platform.CPI.equals(transport.getLandscape().getPlatform()) && !landscape.isBinary()) {
                        if (transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().containsKey(transportItem.getLandscapeItemId())) {
                            LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(transportItem.getLandscapeItemId());
                            approvedBy = landscapeItemApprovalData.getReviewer();
                            approvedDate = landscapeItemApprovalData.getApprovalDate();
                        }
                    } else {
                        TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData().getLastTransportApprovalDataByApprovalStatus(
                            SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED)
                        );
                        if (transportApprovalData != null) {
                            approvedBy = transportApprovalData.getReviewer();
                            approvedDate = transportApprovalData.getApprovalDate();
                        }
                    }
                    transportsSheet.getRow(currentRow).getCell(10).setCellValue(transportItem.getStatus().name());
                    transportsSheet.getRow(currentRow).getCell(11).setCellValue(approvedBy);
                    transportsSheet.getRow(currentRow).getCell(12).setCellValue(IrtUtils.getFormattedDate(approvedDate, DEFAULT_DATE_PATTERN));
                    transportsSheet.getRow(currentRow).getCell(13).setCellValue(StringUtils.isNotBlank(transport.getImportedByDisplayedName()) ? String.format("%s (%s)", transport.getImportedByDisplayedName(), transport.getImportedBy()) : transport.getImportedBy());

                    currentRow++;
                }
            }
        }

        // The template row is removed only when rows were written; currentRow still at 4 means
        // every transport was skipped or had no target items, and then the template row stays.
        if (CollectionUtils.isNotEmpty(transports) && currentRow != 4) {
            transportsSheet.removeRow(transportsSheet.getRow(3));
            transportsSheet.shiftRows(4, currentRow - 1, -1);
        }
    }

    /**
     * Reads a cell as text: numeric values are rounded to the nearest whole number, so 3.6 gives
     * "4" and 2.0 gives "2"; blank cells give an empty string. Any other cell type, such as a
     * formula or boolean, throws ApplicationException, which aborts the report build.
     */
    private String getCellValueAsString(XSSFCell cell) {
        String s;
        switch (cell.getCellType()) {
            case NUMERIC: {
                double value = cell.getNumericCellValue();
                s = Long.toString(Math.round(value));
                break;
            }
            case STRING: {
                s = cell.getStringCellValue();
                break;
            }
            case BLANK: {
                s = "";
                break;
            }
            default: {
                throw new ApplicationException("Unexpected cell type: " + cell.getCellType());
            }
        }
        return s;
    }

    /**
     * Maps each test run result status name to a solid fill style with thin borders and centred
     * text; the map is looked up with the text of a result cell.
     */
    private Map<String, XSSFCellStyle> getStylesMap(XSSFWorkbook reportWorkBook) {
        Map<String, XSSFCellStyle> stylesMap = new HashMap<>();
        stylesMap.put(TestRunResultStatus.NOT_RECEIVED.name(), getStyle(reportWorkBook, 255, 255, 255));
        stylesMap.put(TestRunResultStatus.RECEIVED.name(), getStyle(reportWorkBook, 210, 255, 199));
        stylesMap.put(TestRunResultStatus.UNEXPECTED.name(), getStyle(reportWorkBook, 255, 200, 117));
        stylesMap.put(TestRunResultStatus.NOT_COMPARED.name(), getStyle(reportWorkBook, 77, 238, 255));
        stylesMap.put(TestRunResultStatus.SUCCESS.name(), getStyle(reportWorkBook, 0, 255, 34));
        stylesMap.put(TestRunResultStatus.ERROR.name(), getStyle(reportWorkBook, 255, 141, 141));
        return stylesMap;
    }

    /**
     * Searches agents by the given ids within the organization and indexes them by id.
     */
    private Map<String, Agent> getAgentIdToAgentMap(String organizationId, List<String> agentIds) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
        return Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
    }

    /**
     * Builds a link to the tracked object's page from its agent's system id and its own id. Throws
     * ApplicationException when the agent is not in the map, so every linked object needs a
     * resolved agent.
     */
    private Hyperlink getLinkToTrackedObject(CreationHelper helper, String urlTrackedObjectPattern, Map<String, Agent> agentIdToAgentMap, TrackedObject trackedObject) {
        if (!agentIdToAgentMap.containsKey(trackedObject.getAgentId())) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", trackedObject.getAgentId()));
        }
        Agent agent = agentIdToAgentMap.get(trackedObject.getAgentId());
        Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
        link.setAddress(String.format(urlTrackedObjectPattern, agent.getSystemId(), trackedObject.getId()));
        return link;
    }

    /**
     * Creates a new style on each call, with a solid fill of the given RGB colour, thin borders on
     * all four sides and centred text.
     */
    private XSSFCellStyle getStyle(XSSFWorkbook workbook, int r, int g, int b) {
        XSSFCellStyle newStyle = workbook.createCellStyle();
        // Each of r, g and b must lie in 0 to 255, as java.awt.Color rejects values outside that
        // range; the fourth argument is the alpha.
        Color newColor = new Color(r, g, b, 64);
        newStyle.setFillForegroundColor(new XSSFColor(newColor, workbook.getStylesSource().getIndexedColors()));
        newStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        newStyle.setBorderTop(BorderStyle.THIN);
        newStyle.setBorderBottom(BorderStyle.THIN);
        newStyle.setBorderLeft(BorderStyle.THIN);
        newStyle.setBorderRight(BorderStyle.THIN);
        newStyle.setAlignment(HorizontalAlignment.CENTER);
        newStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return newStyle;
    }

    /**
     * Creates a new style and font on each call, with blue single-underlined text, thin borders
     * and centred alignment, used for hyperlink cells copied from a run report.
     */
    private XSSFCellStyle getLinkStyle(XSSFWorkbook workbook) {
        XSSFCellStyle linkStyle = workbook.createCellStyle();
        Font linkFont = workbook.createFont();
        linkFont.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
        linkFont.setUnderline(Font.U_SINGLE);

        linkStyle.setFont(linkFont);
        linkStyle.setBorderTop(BorderStyle.THIN);
        linkStyle.setBorderBottom(BorderStyle.THIN);
        linkStyle.setBorderLeft(BorderStyle.THIN);
        linkStyle.setBorderRight(BorderStyle.THIN);
        linkStyle.setAlignment(HorizontalAlignment.CENTER);
        linkStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return linkStyle;
    }

    /**
     * Writes a list of ticket ids as linked values in column 1, one per row from startRow,
     * inserting rows so the content below moves down, and returns the row of the last value. The
     * list must not be empty, since its first element is read unconditionally.
     */
    private int setHyperLinksAndValuesFromArrayList(XSSFSheet sheet,
                                                    CreationHelper helper,
                                                    ArrayList<String> arrayList,
                                                    String urlPatter,
                                                    int startRow) {
        int currentRow = startRow;
        Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
        link.setAddress(String.format(urlPatter, arrayList.get(0)));
        sheet.getRow(currentRow).getCell(1).setCellValue(arrayList.get(0));
        sheet.getRow(currentRow).getCell(1).setHyperlink(link);
        for (int ind = 1; ind < arrayList.size(); ind++) {
            currentRow++;
            // For each extra value, every row from currentRow down is shifted one row lower to
            // open a gap, and the row above is copied into it to keep its layout. Column 0 of the
            // copied row is cleared so only the first row keeps the label.
            sheet.shiftRows(currentRow, sheet.getLastRowNum(), 1);
            sheet.copyRows(currentRow - 1, currentRow - 1, currentRow, new CellCopyPolicy());
            link = helper.createHyperlink(HyperlinkType.URL);
            link.setAddress(String.format(urlPatter, arrayList.get(ind)));
            sheet.getRow(currentRow).getCell(1).setCellValue(arrayList.get(ind));
            sheet.getRow(currentRow).getCell(1).setHyperlink(link);
            sheet.getRow(currentRow).getCell(0).setCellValue("");
        }
        // With three values starting at row 12, the last value is on row 14 and column 0 is merged
        // over rows 12 to 14 (14 - 3 + 1 = 12); a single value gets no merged region.
        if (arrayList.size() > 1)
            sheet.addMergedRegion(new CellRangeAddress(currentRow - arrayList.size() + 1, currentRow, 0, 0));
        return currentRow;
    }
}
