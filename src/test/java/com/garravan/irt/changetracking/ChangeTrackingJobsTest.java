/*
 * Runs change tracking jobs against the started application, using CPI agent rows written by SQL
 * and tracked objects stored through the DAOs. Each test makes a new organization and an agent,
 * most of them on a port of their own. It builds the tracked objects and links it needs and calls
 * one service directly, without HTTP. It then checks the service's answer and what the service
 * left in the database or in the tenant state. That state is read back through CpiSystemState.of
 * with the agent's request context. Tag import from CSV is covered as well, in preview and in real
 * mode.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.standin.CpiSystemState;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceProcessRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceProcessRequestFactory;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.execution.IflowResourceManagementService;
import com.garravan.irt.changetracking.migupdateprocess.execution.TargetSystemUpdateService;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.changetracking.tagging.TagsImportService;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tagging.dto.TagsImportResponse;
import com.garravan.irt.common.dto.request.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.agenthistory.domain.BuildVersionsTrackingProcessor;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The change tracking jobs that work on tracked objects and the stand-in systems: build version
 * tracking, MIG update of a target system, iFlow resource renaming and scenario documentation.
 */
class ChangeTrackingJobsTest extends AbstractApplicationTest {

    /**
     * Shared by all tests in the class and never reset: the first incrementAndGet gives 43001, the
     * next 43002, so no two agents made with it share a host and port.
     */
    private static final AtomicInteger PORT = new AtomicInteger(43000);

    /**
     * The base class keeps its JdbcTemplate private, so this class injects its own for direct
     * inserts and count queries.
     */
    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired TrackedObjectDao trackedObjectDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired CpiClientsDecorator cpiClientsDecorator;
    @Autowired MigClient migClient;
    @Autowired BuildVersionsTrackingProcessor buildVersionsTrackingProcessor;
    @Autowired TargetSystemUpdateService targetSystemUpdateService;
    @Autowired StartRenameIFlowResourceProcessRequestFactory startRenameIFlowResourceProcessRequestFactory;
    @Autowired IflowResourceManagementService iflowResourceManagementService;
    @Autowired ScenarioDocumentationService scenarioDocumentationService;
    @Autowired TagsImportService tagsImportService;

    @Test
    void buildVersionsAreRecordedOnceAndANewOneIsNotified() {
        Agent agent = agentDao.getById(insertCpiAgent(newOrganization(), "localhost", PORT.incrementAndGet()));
        LocalDateTime hour = LocalDateTime.of(2026, 1, 1, 10, 0);

        // First reading: nothing is recorded yet, so the old value shows as "-" and the tenant's
        // build number 1.0.0 as the new one.
        assertThat(buildVersionsTrackingProcessor.createBuildVersionsNotificationMessagePerAgent(hour, agent, false)).contains("GLOBAL_BUILD_NUMBER: - -> 1.0.0");
        // An hour later, with the tenant unchanged, the message is empty.
        assertThat(buildVersionsTrackingProcessor.createBuildVersionsNotificationMessagePerAgent(hour.plusHours(1), agent, false)).isEmpty();
        // Changing the build number in the tenant state reached through the agent's request
        // context makes the next reading see 1.0.1.
        CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getConfigurations().setTenantBuildNumber("1.0.1");

        // A changed entry starts with "* " and an unchanged one with two spaces; the message lists
        // both.
        assertThat(buildVersionsTrackingProcessor.createBuildVersionsNotificationMessagePerAgent(hour.plusHours(2), agent, false))
            .contains("* GLOBAL_BUILD_NUMBER: 1.0.0 -> 1.0.1", "  CLOUD_INTEGRATION_BUILD_NUMBER: 1.0.0 -> 1.0.0");
        // Four rows are expected after the three readings, the empty second reading included.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM agent_version_change_info WHERE agent_id = ?", Integer.class, agent.getId())).isEqualTo(4);
    }

    @Test
    void migUpdateCreatesADraftWithAllFieldsOfAnActiveMigInTheTargetSystem() {
        String org = newOrganization();
        // Port 18991 makes insertCpiAgent give this agent protocol HTTP; the MIG client below is
        // reached through this agent's request context.
        Agent agent = agentDao.getById(insertCpiAgent(org, "127.0.0.1", 18991));
        TrackedObject mig = trackedObject(org, agent.getId(), "DemoMig", TrackedObjectType.CLOUD_MIG);
        mig.setExternalVersionId("DemoMigV1");
        // Marked Active with version id DemoMigV1; serializeAdditionalData runs after the setters
        // and before insert, so the stored object carries these values.
        mig.getDeserializedAdditionalData().setMigStatus("Active");
        mig.serializeAdditionalData();
        trackedObjectDao.insert(mig, false);
        SynchronizationFinishedEvent event = new SynchronizationFinishedEvent("s1", new CttSynchronizationResult());
        // The header names the MIG by its tracked object name; the failing call at the end shows
        // the update looks it up by this value.
        event.getEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name(), "DemoMig");

        // Taken before the update, so a modifiedAt no earlier than this shows the draft was
        // written by this call.
        java.util.Date before = new java.util.Date();
        targetSystemUpdateService.performMigUpdateToTargetSystem(event, agent.getId(), "r1", org);

        // the draft is the MIG's latest version now; the active version stays as it was
        List<TpmObjectMetadata> migs = migClient.getAllLatestMetadata(requestContextCreationService.createRequestContext(agent));
        TpmObjectMetadata latest = migs.stream().filter(metadata -> metadata.getObjectId().equals("DemoMig")).findFirst().orElseThrow();
        assertThat(latest.getAdministrativeData().getModifiedAt()).isAfterOrEqualTo(before);
        // The active version DemoMigV1 must still lack "AllSegmentsAndFieldsSelected", so the
        // update left that version alone.
        assertThat(migClient.getMigVersionInfoById(requestContextCreationService.createRequestContext(agent), "DemoMigV1")).doesNotContain("AllSegmentsAndFieldsSelected");
        // The same event with an unknown MIG name makes the update throw, with the name in the
        // message.
        event.getEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name(), "Unknown");
        assertThatThrownBy(() -> targetSystemUpdateService.performMigUpdateToTargetSystem(event, agent.getId(), "r1", org))
            .hasMessageContaining("Mig object with name Unknown cannot be retrieved");
    }

    @Test
    void scriptOfAnIFlowIsRenamedInTheTenant() throws IOException {
        String org = newOrganization();
        Agent agent = agentDao.getById(insertCpiAgent(org, "localhost", PORT.incrementAndGet()));
        // The model names check.groovy and the archive holds that script as its own entry; the
        // same bytes go to the tenant and to the blob store.
        byte[] bundle = bundle("<definitions><value>check.groovy</value></definitions>", "src/main/resources/script/check.groovy");
        cpiClientsDecorator.createIntegrationPackage(agent, "Pkg", "Package", null);
        cpiClientsDecorator.createOrUpdateIflow(agent, "Pkg", "Package", "Pkg", "Flow", "Flow", null, bundle);
        BlobStoreEntry archive = new BlobStoreEntry();
        archive.setOrganizationId(org);
        archive.setEntryType(BlobStoreEntryType.CPI_IFLOW_ARCHIVE);
        archive.setPayload(bundle);
        // archive.getId() is read after this insert and stored in the iFlow's additional data as
        // its archive id.
        blobStoreEntryDao.insert(archive, false);
        TrackedObject iflow = trackedObject(org, agent.getId(), "Flow", TrackedObjectType.CPI_IFLOW);
        iflow.getDeserializedAdditionalData().setCpiArtifactArchiveId(archive.getId());
        iflow.getDeserializedAdditionalData().setPackageTechnicalName("Pkg");
        iflow.getDeserializedAdditionalData().setPackageExternalId("Pkg");
        iflow.serializeAdditionalData();
        trackedObjectDao.insert(iflow, false);
        TrackedObject script = trackedObject(org, agent.getId(), "Flow|check.groovy", TrackedObjectType.SCRIPT);
        trackedObjectDao.insert(script, false);
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iflow.getId(), script.getId()), false);
        RenameIFlowResourceRequest request = new RenameIFlowResourceRequest();
        request.setResourceTrackedObjectId(script.getId());
        request.setOrganizationId(org);
        request.setNewName("validate.groovy");

        // The factory turns the request into a start request before the rename runs; it is also
        // where wrong ids are refused, as the end of the test checks.
        StartRenameIFlowResourceProcessRequest startRequest = startRenameIFlowResourceProcessRequestFactory.create(request);
        iflowResourceManagementService.renameIFlowResource(new RenameIFlowResourceProcess(startRequest));

        // The result is read from the tenant's design-time artifact, not from the blob store copy.
        byte[] content = CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getDesigntimeArtifact("Flow").getContent();
        assertThat(entries(content)).contains("src/main/resources/script/validate.groovy").doesNotContain("src/main/resources/script/check.groovy");
        // An iFlow id is refused, since only SCRIPT or MAPPING resources can be renamed; a random
        // id is then refused as not found.
        request.setResourceTrackedObjectId(iflow.getId());
        assertThatThrownBy(() -> startRenameIFlowResourceProcessRequestFactory.create(request)).hasMessageContaining("works only for SCRIPT/MAPPING");
        request.setResourceTrackedObjectId(UUID.randomUUID().toString());
        assertThatThrownBy(() -> startRenameIFlowResourceProcessRequestFactory.create(request)).hasMessageContaining("Can't find the iFlow resource with id");
    }

    @Test
    void scenarioDocumentationListsTheObjectAndItsLinkedObjectsAndNeedsALicence() throws IOException {
        String org = newOrganization();
        Agent agent = agentDao.getById(insertCpiAgent(org, "localhost", PORT.incrementAndGet()));
        // The iFlow and its mapping are linked as in the rename test, but with no archive or
        // package data.
        TrackedObject iflow = trackedObject(org, agent.getId(), "OrderFlow", TrackedObjectType.CPI_IFLOW);
        trackedObjectDao.insert(iflow, false);
        TrackedObject mapping = trackedObject(org, agent.getId(), "OrderFlow|order.mmap", TrackedObjectType.MAPPING);
        trackedObjectDao.insert(mapping, false);
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iflow.getId(), mapping.getId()), false);
        GenerateScenarioDocumentationReportRequest request = new GenerateScenarioDocumentationReportRequest();
        request.setTrackedObjectId(iflow.getId());

        // The result is a pair: on the left the file name, ending in
        // "OrderFlow-documentation.docx"; on the right the document bytes.
        var documentation = scenarioDocumentationService.buildScenarioDocumentation(request, org, false);

        assertThat(documentation.getLeft()).endsWith("OrderFlow-documentation.docx");
        // Apache POI parses the bytes as a Word document so that the test can search its plain
        // text.
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(documentation.getRight().toByteArray())))) {
            // The text must hold the iFlow's name, its type label, the agent's system id and the
            // linked mapping's name.
            assertThat(text.getText()).contains("OrderFlow", "Integration Flow", agent.getSystemId(), "OrderFlow|order.mmap");
        }
        // The licence-checked entry point throws LicenseException, since no licence was inserted
        // for this new organization.
        assertThatThrownBy(() -> scenarioDocumentationService.buildScenarioDocumentationIfDocumentationLicenseIsValid(request, org))
            .isInstanceOf(LicenseException.class);
    }

    @Test
    void tagsAreImportedFromCsvToTheFoundObjectsAndMissingOnesAreReported() {
        String org = newOrganization();
        Agent agent = agentDao.getById(insertCpiAgent(org, "localhost", PORT.incrementAndGet()));
        TrackedObject iflow = trackedObject(org, agent.getId(), "OrderFlow", TrackedObjectType.CPI_IFLOW);
        trackedObjectDao.insert(iflow, false);
        // Semicolon-separated, with a header row: Orders goes to "Order flow" (a file-side name
        // with a type label) and to Missing, and Finance goes to OrderFlow.
        String csv = "Tag;Object;Type\nOrders;Order flow;Integration Flow\nOrders;Missing;CPI_IFLOW\nFinance;OrderFlow;CPI_IFLOW\n";
        // The mapping rules CSV maps the file name "Order flow" to the system name "OrderFlow", so
        // both matching rows reach the same iFlow; the builder is reused for both runs, with only
        // previewMode changed.
        TagsImportRequest.TagsImportRequestBuilder request = TagsImportRequest.builder().organizationId(org).agentPlatform(Platform.CPI)
            .agentSystemId(agent.getSystemId()).csvPayload(csv).objectNameMappingRulesCsvPayload("File;System\nOrder flow;OrderFlow");

        // The preview reports Missing as not found and writes no tag rows.
        TagsImportResponse preview = tagsImportService.importTagsFromCsv(request.previewMode(true).build(), "superUser");
        assertThat(preview.getNotFoundObjects()).containsExactly("Missing");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tag WHERE organization_id = ?", Integer.class, org)).isZero();

        TagsImportResponse imported = tagsImportService.importTagsFromCsv(request.previewMode(false).build(), "superUser");

        // Two tags are imported, Orders and Finance, and Orders warns that 1 of its 2 objects was
        // not found.
        assertThat(imported.getCountOfImportedTags()).isEqualTo(2);
        assertThat(imported.getWarnings()).containsExactly("Orders: 1 of 2 objects are not found: [Missing]");
        // Tags are linked to the object's group id; both tags end up on the iFlow's group, listed
        // by name.
        assertThat(jdbc.queryForList("SELECT t.name FROM tag t JOIN tag_to_tracked_object_group_link l ON l.tag_id = t.id"
            + " WHERE l.tracked_object_group_id = ? ORDER BY t.name", String.class, iflow.getGroupId())).containsExactly("Finance", "Orders");
    }

    @Test
    void tagForAnIcoIsImportedOnTheIcoWhenAnAgreementHasTheSameName() {
        String org = newOrganization();
        Agent agent = agentDao.getById(insertCpiAgent(org, "localhost", PORT.incrementAndGet()));
        // Switched to PRO by SQL after the agent was read; only its id and system id are used
        // afterwards.
        jdbc.update("UPDATE agent SET platform = 'PRO' WHERE id = ?", agent.getId());
        TrackedObject ico = trackedObject(org, agent.getId(), "OrderIco", TrackedObjectType.ICO);
        // The sender agreement has the same name as the ICO, so only the type column tells them
        // apart.
        TrackedObject agreement = trackedObject(org, agent.getId(), "OrderIco", TrackedObjectType.SENDER_AGREEMENT);
        for (TrackedObject object : List.of(ico, agreement)) {
            // Both objects are put in INTEGRATION_DIRECTORY, in place of the registry type that
            // trackedObject chose.
            object.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
            trackedObjectDao.insert(object, false);
        }
        TagsImportRequest request = TagsImportRequest.builder().organizationId(org).agentPlatform(Platform.PRO)
            .agentSystemId(agent.getSystemId()).csvPayload("Tag;Object;Type\nOrders;OrderIco;ICO\n").previewMode(false).build();

        assertThat(tagsImportService.importTagsFromCsv(request, "superUser").getCountOfImportedTags()).isEqualTo(1);
        // Only the ICO's group gets the tag; the agreement with the same name does not.
        assertThat(jdbc.queryForList("SELECT l.tracked_object_group_id FROM tag t JOIN tag_to_tracked_object_group_link l ON l.tag_id = t.id"
            + " WHERE t.organization_id = ?", String.class, org)).containsExactly(ico.getGroupId());
    }

    /**
     * Unlike newCpiAgent in the base class, the row gets an encrypted password and
     * cloudPlatformType CLOUD_FOUNDRY; protocol is HTTP only for port 18991, so port 43001 gives
     * HTTPS.
     */
    private String insertCpiAgent(String org, String host, int port) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', ?, ?, ?, 'user', ?, '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')",
            id, org, "CPI-" + id, port == 18991 ? "HTTP" : "HTTPS", host, port, GarravanCipher.create().encrypt("secret"));
        return id;
    }

    /**
     * Builds the object but does not insert it, so callers can change fields first; revision is 1,
     * and the registry type is CLOUD_TPM for CLOUD_MIG and CLOUD_INTEGRATION for every other type.
     */
    private static TrackedObject trackedObject(String org, String agentId, String name, TrackedObjectType type) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(org);
        trackedObject.setAgentId(agentId);
        trackedObject.setName(name);
        trackedObject.setObjectType(type);
        trackedObject.setRegistryType(type == TrackedObjectType.CLOUD_MIG ? RegistryType.CLOUD_TPM : RegistryType.CLOUD_INTEGRATION);
        trackedObject.setRevision(1);
        return trackedObject;
    }

    private static byte[] bundle(String model, String resource) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The model entry is always Flow.iflw, matching the iFlow name used by the rename
            // test; the putNextEntry call for the resource closes it.
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Flow.iflw"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(resource));
            // Every resource gets the same short script body; only its path varies.
            zip.write("println 'ok'".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The zip was closed at the end of the try block, which writes the end of the archive
        // before the bytes are taken.
        return bytes.toByteArray();
    }

    /**
     * Lists entry names in archive order without reading their contents; an archive with no
     * entries gives an empty list.
     */
    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
