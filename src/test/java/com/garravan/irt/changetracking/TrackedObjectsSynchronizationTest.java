package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.CpiIFlowDistributionConfiguration;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.partnerdirectory.PartnerVersionsPairCreator;
import com.garravan.irt.changetracking.synchronization.partnerdirectory.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.restoring.CpiArtifactsRestoringService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ConsumerTemplate;
import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Synchronization of a CPI stand-in tenant through the synchronization routes, as the processes
 * that wait for it send it.
 */
class TrackedObjectsSynchronizationTest extends AbstractApplicationTest {

    /**
     * Incremented before each use, so the first agent gets port 42001. Being static, it gives
     * every agent created in this class within one JVM a different port.
     */
    private static final AtomicInteger PORT = new AtomicInteger(42000);
    /**
     * Named in each synchronization request as the DESTINATION event header; synchronize then
     * reads the finished event from this queue.
     */
    private static final String RESULT_ROUTE = "seda:trackedObjectsSynchronizationTestResult";

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired CpiClientsDecorator cpiClientsDecorator;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired ConsumerTemplate consumerTemplate;
    @Autowired TrackedObjectsSynchronizationService trackedObjectsSynchronizationService;
    @Autowired PartnerVersionsPairCreator partnerVersionsPairCreator;
    @Autowired CpiArtifactsRestoringService cpiArtifactsRestoringService;
    @Autowired CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService;

    @Test
    void synchronizationTracksTheTenantsContentAndASecondOneAfterAChangeAddsAVersion() throws Exception {
        String org = newOrganization();
        // Synchronization needs a license. The no-license test shows it fails and tracks nothing
        // without one.
        insertLicense(org);
        Agent agent = cpiAgentWithFlowAndPartner(org);

        SynchronizationFinishedEvent first = synchronize(agent);

        assertThat(first.getSynchronizationResult().getErrorMessage()).isNull();
        assertThat(names(org, "PACKAGE")).containsExactly("Pkg");
        assertThat(names(org, "CPI_IFLOW")).containsExactly("Flow");
        assertThat(names(org, "PD_PARTNER")).containsExactly("P1");
        // Partner parameters are tracked under the name "pid|parameter id".
        assertThat(names(org, "STRING_PARAMETER")).containsExactly("P1|InboundConversionEndpoint");
        assertThat(names(org, "BINARY_PARAMETER")).containsExactly("P1|interfaceDetermination_A");
        // The binary parameter's XML content is carried into additional_data, so its "/a/service"
        // text shows up there.
        assertThat(jdbc.queryForObject("SELECT additional_data FROM tracked_object WHERE organization_id = ? AND object_type = 'BINARY_PARAMETER'",
            String.class, org)).contains("/a/service");

        // Replacing the bundle content changes the iFlow but not its package. The second
        // synchronization therefore adds revision 2 for the iFlow, while the package is reported
        // as effectively equal.
        cpiClientsDecorator.createOrUpdateIflow(agent, "Pkg", "Package", "Pkg", "Flow", "Flow", null, bundle("changed"));
        SynchronizationFinishedEvent second = synchronize(agent);

        CttSynchronizationResultItem iflows = second.getSynchronizationResult().getObjectsInfo().get("CPI_IFLOW");
        assertThat(iflows.getNewVersionIds()).hasSize(1);
        assertThat(jdbc.queryForList("SELECT revision FROM tracked_object WHERE organization_id = ? AND object_type = 'CPI_IFLOW' ORDER BY revision",
            Integer.class, org)).containsExactly(1, 2);
        assertThat(second.getSynchronizationResult().getObjectsInfo().get("PACKAGE").getEffectivelyEqualObjectIds()).hasSize(1);
    }

    @Test
    void restoreRoutePutsAnEarlierIFlowVersionBackOnTheTenant() throws Exception {
        String org = newOrganization();
        insertLicense(org);
        Agent agent = cpiAgentWithFlowAndPartner(org);
        synchronize(agent);
        cpiClientsDecorator.createOrUpdateIflow(agent, "Pkg", "Package", "Pkg", "Flow", "Flow", null, bundle("changed"));
        CpiArtifactsRestoringService.RestoreCpiArtifactsRequest request = new CpiArtifactsRestoringService.RestoreCpiArtifactsRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrganizationId(org);
        request.setAgentId(agent.getId());
        // queryForObject needs exactly one row; after a single synchronization Flow has only
        // revision 1, whose id is the one restored.
        request.getTrackedObjectIds().add(jdbc.queryForObject("SELECT id FROM tracked_object WHERE organization_id = ? AND name = 'Flow'", String.class, org));

        producerTemplate.sendBody("direct:restoreArtifactsEntryPoint", request);
        // The restore runs asynchronously. The loop polls every 100 ms for up to 30 seconds, and
        // on timeout the assertions below run on the unfinished process.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!cpiArtifactsRestoringService.getProcess(request.getRequestId()).isFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }

        assertThat(cpiArtifactsRestoringService.getProcess(request.getRequestId()).getResult().getErrorMessage()).isNull();
        assertThat(model(CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getDesigntimeArtifact("Flow").getContent()))
            .isEqualTo("<definitions>first</definitions>");
        // Only one synchronization ran, so revisions 2 and 3 are both recorded by the restore
        // itself.
        assertThat(jdbc.queryForList("SELECT revision FROM tracked_object WHERE organization_id = ? AND object_type = 'CPI_IFLOW' ORDER BY revision",
            Integer.class, org)).containsExactly(1, 2, 3);
    }

    @Test
    void distributionRouteCopiesTheSourceIFlowToTargetsWithTheirConfigurationAndRecordsTheirVersions() throws Exception {
        String org = newOrganization();
        insertLicense(org);
        Agent agent = cpiAgentWithFlowAndPartner(org);
        // A null package technical name is the target that gets no package of its own; Flow_FR
        // asks for PkgFR, and its package is checked below.
        CpiIFlowDistributionConfiguration.TargetIFlow inSourcePackage = targetIFlow("Flow_DE", null);
        CpiIFlowDistributionConfiguration.TargetIFlow inNewPackage = targetIFlow("Flow_FR", "PkgFR");

        UpdateTargetIFlowsFromDistributionConfigurationResult result = distribute(agent, "Flow", inSourcePackage, inNewPackage);

        assertThat(result.getErrorMessage()).isNull();
        CpiSystemState tenant = CpiSystemState.of(requestContextCreationService.createRequestContext(agent));
        assertThat(model(tenant.getDesigntimeArtifact("Flow_DE").getContent())).isEqualTo("<definitions>first</definitions>");
        assertThat(tenant.getDesigntimeArtifact("Flow_FR").getArtifact().getPackageTechnicalName()).isEqualTo("PkgFR");
        // The value comes from targetIFlow, which gives each target an Address configuration of
        // "<technical name>-address".
        assertThat(tenant.getExternalConfigurations().get("Flow_FR")).extracting(CpiExternalConfiguration::getParameterValue).containsExactly("Flow_FR-address");
        // No synchronization ran before the distribution, yet the source is recorded at revision
        // 1, so the distribution records versions itself.
        assertThat(result.getDistributionConfigurations().get(0).getSourceIFlowRevision()).isEqualTo(1);
        // The target objects passed in are filled in place with their tracked object id and
        // revision, which is why the local variables can be checked.
        assertThat(inNewPackage.getTrackedObjectId())
            .isEqualTo(jdbc.queryForObject("SELECT id FROM tracked_object WHERE organization_id = ? AND name = 'Flow_FR'", String.class, org));
        assertThat(inSourcePackage.getRevision()).isEqualTo(1);
    }

    @Test
    void distributionOfAnUnknownSourceIFlowFinishesWithItsError() throws Exception {
        String org = newOrganization();
        insertLicense(org);
        Agent agent = cpiAgentWithFlowAndPartner(org);

        UpdateTargetIFlowsFromDistributionConfigurationResult result = distribute(agent, "Unknown", targetIFlow("Flow_DE", null));

        assertThat(result.getErrorMessage()).contains("Source iFlow Unknown was not found");
        // The missing source is reported at the UPDATING_TARGET_IFLOWS stage, and the tenant keeps
        // only its original Flow.
        assertThat(result.getStage()).isEqualTo(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_TARGET_IFLOWS);
        assertThat(CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getArtifacts()).containsOnlyKeys("Flow");
    }

    @Test
    void unchangedObjectsKeepTheirVersionAndRemovedOnesAreMarkedDeleted() throws Exception {
        String org = newOrganization();
        insertLicense(org);
        Agent agent = cpiAgentWithFlowAndPartner(org);
        synchronize(agent);

        // A second run over an unchanged tenant reports the iFlow as effectively equal and creates
        // no new version.
        SynchronizationFinishedEvent unchanged = synchronize(agent);
        assertThat(unchanged.getSynchronizationResult().getObjectsInfo().get("CPI_IFLOW").getEffectivelyEqualObjectIds()).hasSize(1);
        assertThat(unchanged.getSynchronizationResult().getObjectsInfo().get("CPI_IFLOW").getNewVersionIds()).isEmpty();

        CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getPartners().clear();
        SynchronizationFinishedEvent removed = synchronize(agent);
        assertThat(removed.getSynchronizationResult().getObjectsInfo().get("PD_PARTNER").getDeletedObjectIds()).hasSize(1);
        // Every PARAMETER row of the organization must have deleted set to true, so both
        // parameters are flagged along with the partner.
        assertThat(jdbc.queryForList("SELECT deleted FROM tracked_object WHERE organization_id = ? AND object_type LIKE '%PARAMETER'",
            Boolean.class, org)).containsOnly(true);
    }

    @Test
    void synchronizationWithoutLicenseFailsAndStopsTheWaitingProcess() throws Exception {
        String org = newOrganization();
        // No license is inserted here, unlike in the other synchronization tests.
        Agent agent = cpiAgentWithFlowAndPartner(org);

        SynchronizationFinishedEvent event = synchronize(agent);

        assertThat(event.getSynchronizationResult().getErrorMessage()).contains("There is no license");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tracked_object WHERE organization_id = ?", Integer.class, org)).isZero();
        // checkIfSynchronizationIsNotFailed turns the event's error message into an
        // ApplicationException.
        assertThatThrownBy(() -> trackedObjectsSynchronizationService.checkIfSynchronizationIsNotFailed(event))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("There is no license");
    }

    @Test
    void partnersArePairedWithTheirLastVersionsByName() throws Exception {
        String org = newOrganization();
        Agent agent = cpiAgentWithFlowAndPartner(org);
        // The tenant now holds P1, P2 and P3. The last versions known are P1 (live), P2 (deleted)
        // and Gone, which is not on the tenant.
        addPartner(agent, "P2");
        addPartner(agent, "P3");
        TrackedObject deletedP2 = trackedObject("P2", true);
        // Copied into a HashMap because createObjectVersionsPairs removes each name it pairs,
        // which Map.of would refuse. Only the unpaired Gone is left afterwards.
        Map<String, TrackedObject> lastVersions = new HashMap<>(Map.of("P1", trackedObject("P1", false), "P2", deletedP2, "Gone", trackedObject("Gone", false)));

        List<ObjectVersionsPair> pairs = partnerVersionsPairCreator.createObjectVersionsPairs(new VersionsPairCreationRequest(agent, null, lastVersions));

        // P1 exists on both sides and is not updated, P2 comes back after deletion and counts as
        // updated, and P3 has no last version and counts as created.
        assertThat(pairs).extracting(pair -> pair.getNewVersionObject().getName() + ":" + pair.getType())
            .containsExactlyInAnyOrder("P1:OBJECT_IS_NOT_UPDATED", "P2:OBJECT_IS_UPDATED", "P3:OBJECT_IS_CREATED");
        assertThat(pairs).filteredOn(pair -> pair.getNewVersionObject().getName().equals("P2")).first()
            .extracting(ObjectVersionsPair::getOldVersionObject).isSameAs(deletedP2);
        assertThat(lastVersions).containsOnlyKeys("Gone");
    }

    /**
     * Sends the request to the filtering route with the agent id and the request as headers; the
     * request's event headers route the finished event to RESULT_ROUTE. receiveBody returns null
     * after 30 seconds without an event, which the assertion turns into a failure.
     */
    private SynchronizationFinishedEvent synchronize(Agent agent) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setAgentId(agent.getId());
        request.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), RESULT_ROUTE);
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, request,
            Map.of("agentId", agent.getId(), "synchronizationRequest", request));
        SynchronizationFinishedEvent event = consumerTemplate.receiveBody(RESULT_ROUTE, 30_000, SynchronizationFinishedEvent.class);
        assertThat(event).isNotNull();
        return event;
    }

    /**
     * Builds one distribution configuration from the source name and the given targets, sends it
     * to the distribution entry point, and polls the process for up to 30 seconds. It returns the
     * process as it stands, finished or not.
     */
    private UpdateTargetIFlowsFromDistributionConfigurationResult distribute(Agent agent, String sourceIFlow,
                                                                             CpiIFlowDistributionConfiguration.TargetIFlow... targetIFlows) throws InterruptedException {
        CpiIFlowDistributionConfiguration configuration = new CpiIFlowDistributionConfiguration();
        configuration.setSourceIFlowTechnicalName(sourceIFlow);
        configuration.getTargetIFlows().addAll(List.of(targetIFlows));
        CpiIFlowDistributionConfigManagementService.UpdateTargetIFlowsFromDistributionConfigurationRequest request =
            new CpiIFlowDistributionConfigManagementService.UpdateTargetIFlowsFromDistributionConfigurationRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrganizationId(agent.getOrganizationId());
        request.setAgentId(agent.getId());
        request.getDistributionConfigurations().add(configuration);

        producerTemplate.sendBody("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint", request);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!cpiIFlowDistributionConfigManagementService.getProcess(request.getRequestId()).isFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return cpiIFlowDistributionConfigManagementService.getProcess(request.getRequestId());
    }

    /**
     * Each target gets one external configuration, Address, whose value is its technical name plus
     * "-address".
     */
    private static CpiIFlowDistributionConfiguration.TargetIFlow targetIFlow(String technicalName, String packageTechnicalName) {
        CpiIFlowDistributionConfiguration.TargetIFlow targetIFlow = new CpiIFlowDistributionConfiguration.TargetIFlow();
        targetIFlow.setTechnicalName(technicalName);
        targetIFlow.setPackageTechnicalName(packageTechnicalName);
        targetIFlow.getConfigurations().add(new CpiExternalConfiguration("Address", technicalName + "-address", "xsd:string"));
        return targetIFlow;
    }

    private Agent cpiAgentWithFlowAndPartner(String org) throws java.io.IOException {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
            + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', ?, 'user', ?, '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')",
            id, org, "CPI-" + id, PORT.incrementAndGet(), GarravanCipher.create().encrypt("secret"));
        Agent agent = agentDao.getById(id);
        cpiClientsDecorator.createIntegrationPackage(agent, "Pkg", "Package", null);
        cpiClientsDecorator.createOrUpdateIflow(agent, "Pkg", "Package", "Pkg", "Flow", "Flow", null, bundle("first"));
        // addPartner has already put P1 into the tenant's map, so the parameters added to the
        // returned object appear on the tenant too.
        Partner partner = addPartner(agent, "P1");
        partner.getStringParameters().add(parameter("P1", "InboundConversionEndpoint", null, "/p1/inbound"));
        partner.getBinaryParameters().add(parameter("P1", "interfaceDetermination_A", "xml", "<I><Interface><Service>/a/service</Service></Interface></I>"));
        return agent;
    }

    private Partner addPartner(Agent agent, String pid) {
        Partner partner = new Partner();
        partner.setPid(pid);
        CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getPartners().put(pid, partner);
        return partner;
    }

    private static PartnerDirectoryParameter parameter(String pid, String id, String contentType, String value) {
        PartnerDirectoryParameter parameter = new PartnerDirectoryParameter();
        parameter.setPid(pid);
        parameter.setId(id);
        parameter.setContentType(contentType);
        parameter.setValue(value.getBytes(StandardCharsets.UTF_8));
        // Every parameter gets the current time as its created time.
        parameter.setCreatedTime(new Date());
        return parameter;
    }

    private static TrackedObject trackedObject(String name, boolean deleted) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setName(name);
        trackedObject.setDeleted(deleted);
        return trackedObject;
    }

    private List<String> names(String org, String objectType) {
        return jdbc.queryForList("SELECT name FROM tracked_object WHERE organization_id = ? AND object_type = ?", String.class, org, objectType);
    }

    /**
     * Returns the text of the first zip entry; bundle writes a single entry, the .iflw model, so
     * this reads it back as "<definitions>…</definitions>".
     */
    private static String model(byte[] bundle) throws java.io.IOException {
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(bundle))) {
            zip.getNextEntry();
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Packs "<definitions>" plus the given text into a one-entry zip at the iFlow model path,
     * which model reads back.
     */
    private static byte[] bundle(String text) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Flow.iflw"));
            zip.write(("<definitions>" + text + "</definitions>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
