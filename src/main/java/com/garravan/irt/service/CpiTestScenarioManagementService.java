/*
 * Builds and maintains a test copy of an integration flow on the tenant, so that test cases can
 * run against it. checkAndUpdateIfNeedsTestIntegrationFlow first downloads the source flow,
 * refreshes its modification date and version, and sorts its sender participants into standard and
 * non-standard lists. If every sender is standard and the run uses normal data, the source flow
 * itself is used. Otherwise a test package is found or created, the test flow inside it is created
 * or updated and deployed as needed, and its sender metadata and names are copied back into the
 * source flow's data. The CpiIntegrationObjectData objects passed in are changed in place along
 * the way, and the source flow's data can be persisted.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.iflowconfiguration.IFlowConfigurationRetriever;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA;
import static com.garravan.irt.common.model.util.CpiIntegrationConstants.buildIrtPackageDisplayName;
import static com.garravan.irt.common.model.util.CpiIntegrationConstants.buildIrtPackageTechnicalName;
import static com.garravan.irt.common.model.util.CpiIntegrationConstants.buildIrtTestObjectName;
import static java.lang.Boolean.FALSE;

/**
 * Stateless apart from injected settings: every call takes the agent and flow data as arguments
 * and works on those objects, so one instance can serve concurrent callers as long as they do not
 * share the same data objects.
 */
@Service
@Slf4j
public class CpiTestScenarioManagementService {

    /**
     * Second-precision stamp used as the last folder name when a failed create or update request
     * is dumped to disk; "-update" or "-create" is appended, so each flow gets at most one dump
     * folder per second and kind.
     */
    private static final FastDateFormat FAILED_REQUEST_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

    /**
     * Used only in enrichSourceIntegrationFlowData, to write back the source flow's additional
     * data after its cached sender metadata changed.
     */
    private final CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiClientsDecorator cpiClientsDecorator;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    /**
     * This URL, locationId and onPremise are written into the test flow model only when the source
     * flow has no runtime location id; otherwise reportUrl is used instead.
     */
    private final String cloudConnectorUrl;
    private final String locationId;
    private final boolean onPremise;
    /**
     * Gates the disk dump of failed update requests only; failed create requests are dumped
     * whatever this flag says.
     */
    private final boolean logFailedRequestsOfTestIflowUpdate;
    /**
     * Base folder for failed request dumps; each dump goes to
     * base/testPackageTechnicalName/testFlowName/stamp-kind.
     */
    private final Path pathToFailedRequestsOfTestIflowUpdate;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;
    /**
     * Base of the receiver address given to the test flow when the source flow has a runtime
     * location id; "/api/cpi-testing-mock-data/step/" is appended to it.
     */
    private final String reportUrl;

    public CpiTestScenarioManagementService(@Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper,
                                            RequestContextCreationService requestContextCreationService,
                                            CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                            CpiClientsDecorator cpiClientsDecorator,
                                            TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
                                            IntegrationPackageClient integrationPackageClient,
                                            CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                                            @Value("${irt.cloud-connector.url}") String cloudConnectorUrl,
                                            @Value("${irt.cloud-connector.locationId:}") String locationId,
                                            @Value("${irt.cloud-connector.on-premise:true}") boolean onPremise,
                                            @Value("${report.url}") String reportUrl,
                                            @Value("${irt.testing.cpi.log-failed-requests-of-test-iflow-update:false}") boolean logFailedRequestsOfTestIflowUpdate,
                                            @Value("${irt.testing.cpi.path-to-failed-requests-of-test-iflow-update:failed-test-iflow-updates}") String pathToFailedRequestsOfTestIflowUpdate,
                                            IFlowConfigurationRetriever iFlowConfigurationRetriever,
                                            CpiRuntimeArtifactService cpiRuntimeArtifactService
    ) {
        this.batchCpiIntegrationObjectDataMapper = batchCpiIntegrationObjectDataMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.trackedObjectsComparisonServiceFacade = trackedObjectsComparisonServiceFacade;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.cloudConnectorUrl = cloudConnectorUrl;
        this.locationId = locationId;
        this.onPremise = onPremise;
        this.reportUrl = reportUrl;
        this.logFailedRequestsOfTestIflowUpdate = logFailedRequestsOfTestIflowUpdate;
        // Converted once here; a relative value such as the default "failed-test-iflow-updates" is
        // resolved against the process working directory when files are written.
        this.pathToFailedRequestsOfTestIflowUpdate = Paths.get(pathToFailedRequestsOfTestIflowUpdate);
        this.iFlowConfigurationRetriever = iFlowConfigurationRetriever;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }


    /**
     * Checks and (if needed) updates test IFlow for the given source IFlow and source of data for test case running
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public CpiIntegrationObjectData checkAndUpdateIfNeedsTestIntegrationFlow(Agent agent,
                                                                             CpiIntegrationObjectData sourceIntegrationFlowData,
                                                                             SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning,
                                                                             IntegrationObject.TestConfiguration testConfiguration) {

        // Logs only the first three arguments; the test configuration is logged later by
        // checkAndUpdateInternalTestIFlowState.
        log.debug("#checkAndUpdateIfNeedsTestIntegrationFlow(Agent agent, CpiIntegrationObjectData sourceIntegrationFlowData, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning): {}, {}, {}", agent, sourceIntegrationFlowData, sourceOfDataForTestCaseRunning);
        // Every failure below, including the ApplicationException thrown by the sender check, is
        // wrapped again with the source flow's title so callers see which flow failed.
        try {
            // download the original iFlow from the tenant
            fillArtifactModel(agent, sourceIntegrationFlowData);

            // get current modification date and version of original iflow
            updateCpiIntegrationObjectData(agent, sourceIntegrationFlowData);
            // Filled by parseAndCheckSenderSideInTheSourceIFlow, which only appends, so they must
            // start empty here.
            List<SenderMetadata> standardTypesSenderMetadataList = new ArrayList<>();
            List<SenderMetadata> notStandardTypesSenderMetadataList = new ArrayList<>();

            // Reads the sender participants from the BPMN XML held in the artifact model that
            // fillArtifactModel has just set; this throws if a marked test sender has a disallowed
            // component type or a blank URL.
            parseAndCheckSenderSideInTheSourceIFlow(
                sourceIntegrationFlowData.getArtifactModel().getModelXml().getRight(),
                sourceIntegrationFlowData.getTechnicalName(),
                standardTypesSenderMetadataList,
                notStandardTypesSenderMetadataList
            );

            // Fast path: only when no sender needs replacing and the run uses normal data can the
            // source flow be triggered directly, so no test package or test flow is touched.
            if (CollectionUtils.isEmpty(notStandardTypesSenderMetadataList) && RUN_WITH_NORMAL_DATA.equals(sourceOfDataForTestCaseRunning)) {
                // The deployed artifact of the source flow supplies the runtime version recorded
                // below; it is looked up at the source flow's own runtime location.
                IntegrationContent integrationContent = cpiRuntimeArtifactService.getIFlowRuntimeArtifact(sourceIntegrationFlowData.getTechnicalName(), sourceIntegrationFlowData.getDeserializedAdditionalData().getRuntimeLocationId(), agent);
                // On the fast path the source flow is its own test flow, so its technical name and
                // package name are recorded as the test flow's names, the design version set by
                // updateCpiIntegrationObjectData is stored, and no deployment task is started.
                sourceIntegrationFlowData.getTestRunningDataMap().put(sourceOfDataForTestCaseRunning, new CpiIntegrationObjectData.TestRunningData(
                    standardTypesSenderMetadataList,
                    sourceIntegrationFlowData.getTechnicalName(),
                    sourceIntegrationFlowData.getDeserializedAdditionalData().getPackageTechnicalName(),
                    null,
                    sourceIntegrationFlowData.getDeserializedAdditionalData().getDesignArtifactVersion(),
                    integrationContent.getVersion(),
                    sourceIntegrationFlowData.getDeserializedAdditionalData().getRuntimeLocationId()
                ));
                // Callers get the source data back here, whereas the slow path returns the test
                // flow's data; both carry a TestRunningData entry for this source of data.
                return sourceIntegrationFlowData;
            }


            // Reached when at least one sender is non-standard, or when the run uses another
            // source of data than normal data even with only standard senders.
            log.debug("Internal test package and iFlow will be checked and updated for iFlow: {}", sourceIntegrationFlowData.getTechnicalName());

            // get or create test IFlow's package
            IntegrationPackage irtInternalTestPackage = getInternalTestPackage(agent, sourceIntegrationFlowData);

            // check and update internal test IFlow state
            CpiIntegrationObjectData internalCpiIntegrationObjectData = checkAndUpdateInternalTestIFlowState(
                agent,
                irtInternalTestPackage,
                sourceIntegrationFlowData,
                standardTypesSenderMetadataList,
                notStandardTypesSenderMetadataList,
                sourceOfDataForTestCaseRunning,
                testConfiguration
            );

            // Must run after the test flow exists, because it reads the test flow's sender
            // metadata and task id and writes them into the source flow's data.
            enrichSourceIntegrationFlowData(agent, sourceIntegrationFlowData, internalCpiIntegrationObjectData, sourceOfDataForTestCaseRunning);

            // The test flow's data is returned, not the source's; the source data has still been
            // enriched in place.
            return internalCpiIntegrationObjectData;
        } catch (Exception ex) {
            // Uses the title, not the technical name, so the message is readable in reports.
            String errorMsg = "Error occurred while checking and updating Acme test scenario for IFlow %s"
                .formatted(sourceIntegrationFlowData.getTitle());
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Sorts sender participants into the two caller-supplied lists, appending only. A participant
     * whose name starts with "GarravanIrtSender" is an explicit test sender: it must have a simple
     * component type and a non-blank URL, or an ApplicationException is thrown, and it always
     * lands in the standard list. Any other participant is standard when its component type is
     * simple and it does not use client-certificate auth, else non-standard. Example: an HTTPS
     * sender with client-certificate auth goes to the non-standard list, but the same sender named
     * "GarravanIrtSender1" goes to the standard list.
     */
    public void parseAndCheckSenderSideInTheSourceIFlow(
        byte[] bpmnModelXml,
        String iFlowTechnicalName,
        List<SenderMetadata> standardComponentTypeSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeSenderMetadataList
    ) {
        // Parses the model again on every call; the parsed model itself is not kept, only its
        // sender list is used.
        List<SenderMetadata> senderMetadataList = IFlowModelParser.parseIFlow(bpmnModelXml, iFlowTechnicalName).getSenderMetadataList();
        for (SenderMetadata senderMetadata : senderMetadataList) {

            if (senderMetadata.getName().startsWith("GarravanIrtSender")) {
                // Checked before the URL, so a marked sender with both a wrong type and an empty
                // URL reports the type error.
                if (!IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType())) {
                    throw new ApplicationException(String.format(
                        "Irt Sender participant was found but component type is '%s'. Only SOAP, HTTPS, ProcessDirect, IDOC and JMS are allowed.",
                        senderMetadata.getComponentType()
                    ));
                }
                if (StringUtils.isBlank(senderMetadata.getUrl())) {
                    throw new ApplicationException(String.format(
                        "Irt Sender participant with component type '%s' was found but url is empty!",
                        senderMetadata.getComponentType()
                    ));
                }
                // Explicit test senders skip the client-certificate check below, so they count as
                // standard even with that auth type.
                standardComponentTypeSenderMetadataList.add(senderMetadata);
                // Prevents the general rule below from adding the same participant to a list a
                // second time.
                continue;
            }

            if (IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType())
                && !senderMetadata.isClientCertificateAuthType()) {
                standardComponentTypeSenderMetadataList.add(senderMetadata);
            } else {
                notStandardComponentTypeSenderMetadataList.add(senderMetadata);
            }
        }
    }

    /**
     * Replaces any earlier artifact model on the given data with a fresh download, addressed by
     * the package's external id and the flow's external id; the request context carries no runtime
     * location id.
     */
    private void fillArtifactModel(Agent agent, CpiIntegrationObjectData sourceIntegrationFlowData) {
        sourceIntegrationFlowData.setArtifactModel(IFlowModel.create(sourceIntegrationFlowData.getTechnicalName(),
            cpiIntegrationFlowClient.downloadIFlow(requestContextCreationService.createRequestContext(agent),
                sourceIntegrationFlowData.getDeserializedAdditionalData().getPackageExternalId(),
                sourceIntegrationFlowData.getExternalId()
            )
        ));
    }

    /**
     * Looks the test package up by the technical name derived from the source package's technical
     * name. One hit is returned; several hits raise an exception. With none, the package is
     * created and the lookup is repeated through a recursive call, so the caller always receives
     * the package as the search returns it rather than the create call's result.
     */
    private IntegrationPackage getInternalTestPackage(Agent agent, CpiIntegrationObjectData sourceIFlowData) {
        // check if internal test package exists
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", buildIrtPackageTechnicalName(sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()))
        );

        // The filter string compares the technical name for equality, so at most one match is
        // expected.
        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        } else if (integrationPackagesSearchResult.size() > 1) {
            // unexpected state, integration packages should be unique by technical name
            throw new ApplicationException(String.format(
                "Unexpected state: %d integration packages were found by name %s.",
                integrationPackagesSearchResult.size(),
                sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()
            ));
        }

        // if not possible to find it, try to create it
        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        // The same derived name as in the search filter above, so the repeated lookup finds the
        // package just created.
        createPackageRequest.setTechnicalName(buildIrtPackageTechnicalName(sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()));
        // The display name comes from the source package's display name, while the technical name
        // comes from its technical name.
        createPackageRequest.setDisplayName(buildIrtPackageDisplayName(sourceIFlowData.getPackageName()));
        createPackageRequest.setShortDescription(String.format(
                "Package contains copies of agent objects of the package %s with the replaced sender integration",
                sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()
            )
        );
        // Vendor and version are fixed values, shared by every test package this service creates.
        createPackageRequest.setVendor("Acme");
        createPackageRequest.setVersion("1.0");
        // The created package is not read from the response; the recursive call below fetches it.
        integrationPackageClient.createIntegrationPackage(requestContextCreationService.createRequestContext(agent), createPackageRequest);

        return getInternalTestPackage(agent, sourceIFlowData);
    }

    /**
     * Keeps a per-test-flow cache of sender metadata in the source flow's additional data, keyed
     * by the test flow's technical name, and fills the source's TestRunningData for this source of
     * data with it. The cache is rewritten and persisted only when the test flow's current sender
     * list is non-empty and differs from the cached one.
     */
    private void enrichSourceIntegrationFlowData(Agent agent,
                                                 CpiIntegrationObjectData sourceIntegrationFlowData,
                                                 CpiIntegrationObjectData internalCpiIntegrationObjectData,
                                                 SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning
    ) {
        // Cached list from earlier runs; null when the test flow has never been recorded for this
        // source flow.
        List<SenderMetadata> senderMetadataList = sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(internalCpiIntegrationObjectData.getTechnicalName());

        // The entry is created when absent, so the later reads never hit null; when the test flow
        // was neither created nor redeployed, this entry has no sender list set.
        CpiIntegrationObjectData.TestRunningData internalCpiIntegrationObjectTestRunningData = internalCpiIntegrationObjectData.getTestRunningDataMap().computeIfAbsent(sourceOfDataForTestCaseRunning, k -> new CpiIntegrationObjectData.TestRunningData());
        // Only when neither the test flow's entry nor the cache has senders is the test flow
        // downloaded and parsed; when the cache holds a list, for example from the first run that
        // created the flow, the download is skipped and the cached list is used below.
        if (CollectionUtils.isEmpty(internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()) && CollectionUtils.isEmpty(senderMetadataList)) {
            fillArtifactModel(agent, internalCpiIntegrationObjectData);
            List<SenderMetadata> internalCpiIntegrationObjectSenderMetadataList = IFlowModelParser.parseIFlow(
                internalCpiIntegrationObjectData.getArtifactModel().getModelXml().getRight(),
                internalCpiIntegrationObjectData.getTechnicalName()
            ).getSenderMetadataList();
            internalCpiIntegrationObjectTestRunningData.setSenderMetadataList(internalCpiIntegrationObjectSenderMetadataList);
        }

        // isEqualList compares element by element in order and is false when exactly one side is
        // null, so a first run with an empty cache always stores and persists the list.
        if (CollectionUtils.isNotEmpty(internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()) && !ListUtils.isEqualList(senderMetadataList, internalCpiIntegrationObjectTestRunningData.getSenderMetadataList())) {
            sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().put(
                internalCpiIntegrationObjectData.getTechnicalName(),
                internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()
            );
            // The additional data is serialized before the update, so the mapper writes the new
            // cache contents.
            sourceIntegrationFlowData.serializeAdditionalData();
            // Written through the batch mapper inside the transaction opened by
            // checkAndUpdateIfNeedsTestIntegrationFlow.
            batchCpiIntegrationObjectDataMapper.update(sourceIntegrationFlowData);
        }

        // On the no-redeploy path this may already exist with versions filled by
        // checkAndUpdateInternalTestIFlowState; computeIfAbsent keeps those values and only the
        // fields below are set.
        CpiIntegrationObjectData.TestRunningData sourceTestRunningData = sourceIntegrationFlowData.getTestRunningDataMap().computeIfAbsent(sourceOfDataForTestCaseRunning, k -> new CpiIntegrationObjectData.TestRunningData());
        // Read from the cache after the possible update above, so it is the test flow's list when
        // that list was non-empty, else the earlier cached list.
        sourceTestRunningData.setSenderMetadataList(sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(internalCpiIntegrationObjectData.getTechnicalName()));
        sourceTestRunningData.setTestIFlowTechnicalName(internalCpiIntegrationObjectData.getTechnicalName());
        sourceTestRunningData.setTestIFlowPackageTechnicalName(internalCpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName());
        // Null when the test flow was already running and no deployment was started.
        sourceTestRunningData.setTaskId(internalCpiIntegrationObjectTestRunningData.getTaskId());
    }

    /**
     * Finds the test flow for this source flow and source of data among the flows of the test
     * package, matching on the technical name built from both, so each source-of-data kind gets
     * its own test flow; returns null when none matches.
     */
    private CpiIntegrationObjectData getInternalTestIFlowData(Agent agent, IntegrationPackage irtInternalTestPackage, CpiIntegrationObjectData sourceIFlowData, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning) {
        List<CpiIntegrationObjectData> integrationFlowsOfTestPackage = cpiClientsDecorator.getIFlowsByPackage(agent, irtInternalTestPackage.getTechnicalName(), irtInternalTestPackage.getDisplayedName(), irtInternalTestPackage.getExternalId());

        CpiIntegrationObjectData irtInternalTestIFlow = null;
        // The same name that checkAndUpdateInternalTestIFlowState gives a test flow it creates, so
        // a created flow is found on the next lookup.
        String irtInternalTestIFlowTechnicalName = buildIrtTestObjectName(sourceIFlowData.getTechnicalName(), sourceOfDataForTestCaseRunning);

        for (CpiIntegrationObjectData iFlow : integrationFlowsOfTestPackage) {
            if (iFlow.getTechnicalName().equals(irtInternalTestIFlowTechnicalName)) {
                irtInternalTestIFlow = iFlow;
                break;
            }
        }

        // Both branches return irtInternalTestIFlow, so null means no flow with that name exists.
        if(irtInternalTestIFlow != null) {
            return irtInternalTestIFlow;
        } else return null;
    }

    // this method has a side effect for sourceIFlow: updates some fields in the object
    private void updateCpiIntegrationObjectData(Agent agent, CpiIntegrationObjectData sourceIFlowData) {
        // The source flow is located in its own package by technical name, using the package names
        // and external id from its data.
        List<CpiIntegrationObjectData> integrationFlowsOfSourcePackage = cpiClientsDecorator.getIFlowsByPackage(
            agent,
            sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName(),
            sourceIFlowData.getPackageName(),
            sourceIFlowData.getDeserializedAdditionalData().getPackageExternalId()
        );

        // When no flow in the package matches, the source data keeps its earlier modification date
        // and version.
        integrationFlowsOfSourcePackage
            .stream()
            .filter(integrationFlowOfSourcePackage -> integrationFlowOfSourcePackage.getTechnicalName().equals(sourceIFlowData.getTechnicalName()))
            .findFirst()
            .ifPresent(integrationFlowOfSourcePackage -> {
                // The refreshed date feeds the test flow description, so a change here is what
                // triggers a redeploy of the test flow.
                sourceIFlowData.setModificationDate(integrationFlowOfSourcePackage.getModificationDate());
                // This version is later recorded as the design artifact version on the fast path.
                sourceIFlowData.getDeserializedAdditionalData().setDesignArtifactVersion(integrationFlowOfSourcePackage.getVersion());
            });

    }

    /**
     * Decides whether the test flow must be built again. It is created or updated and then
     * deployed when it is missing, when its description no longer matches the one computed from
     * the source's modification date and the header fingerprint, or when its external
     * configurations differ from the source's. Otherwise it is redeployed only when it is not
     * deployed or its status is not STARTED or STARTING. Every failure is wrapped with the source
     * title and the cause message.
     */
    private CpiIntegrationObjectData checkAndUpdateInternalTestIFlowState(Agent agent,
                                                                          IntegrationPackage irtInternalTestPackage,
                                                                          CpiIntegrationObjectData sourceIFlowData,
                                                                          List<SenderMetadata> standardComponentTypeInitialSenderMetadataList,
                                                                          List<SenderMetadata> notStandardComponentTypeInitialSenderMetadataList,
                                                                          SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning,
                                                                          IntegrationObject.TestConfiguration testConfiguration) {

        log.debug("#checkAndUpdateInternalTestIFlowState(Agent agent, IntegrationPackage irtInternalTestPackage, CpiIntegrationObjectData sourceIFlowData, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning, IntegrationObject.TestConfiguration testConfiguration): {}, {}, {}, {}, {}", agent, irtInternalTestPackage, sourceIFlowData, sourceOfDataForTestCaseRunning, testConfiguration);

        // Done before the try block, so a failure here is wrapped only by the caller's handler.
        CpiIntegrationObjectData irtInternalTestIFlowData = getInternalTestIFlowData(agent, irtInternalTestPackage, sourceIFlowData, sourceOfDataForTestCaseRunning);

        try {
            // Unlike the package and download calls, this context carries the source flow's
            // runtime location id and is used for every tenant call below.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent, sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId());

            // Day-first pattern with seconds; the same pattern must be used on every run, or every
            // description would differ and each run would redeploy.
            FastDateFormat dateFormatter = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            // A flow that was never modified falls back to its creation date, so the description
            // is always built from some date.
            Date sourceIFlowLastModificationDate = sourceIFlowData.getModificationDate() != null ? sourceIFlowData.getModificationDate() : sourceIFlowData.getCreationDate();
            // Without a test configuration, no header fingerprint is added to the description and
            // an empty header list is passed to the model replacement.
            boolean defineHeadersFromInboundMessageToSendForcibly = testConfiguration != null ? testConfiguration.isDefineHeadersFromInboundMessageToSendForcibly() : FALSE;
            List<String> headersToSendForcibly = testConfiguration != null ? testConfiguration.getHeadersToSendForcibly() : Collections.emptyList();

            /*
                Description of irt internal test iflow will contain important information:
                - source iFlow's modification date
                - headers to send forcibly fingerprint
                for the case if redeployment should be done (see the condition below)
             */

            StringBuilder internalTestIFlowDescriptionBuilder = new StringBuilder("Source integration flow modification date: ");
            // Produces for example "Source integration flow modification date: " followed by the
            // date in dd/MM/yyyy HH:mm:ss form.
            internalTestIFlowDescriptionBuilder.append(dateFormatter.format(sourceIFlowLastModificationDate));
            // Turning the flag on or off changes the description, which forces a rebuild on the
            // next run.
            if (defineHeadersFromInboundMessageToSendForcibly) {
                internalTestIFlowDescriptionBuilder.append(". 'Headers to send forcibly' fingerprint: ");
                // The header list is joined into one string and hashed to 32 hex characters, so
                // adding, removing or reordering headers changes the description and forces a
                // rebuild.
                String hash = DigestUtils.md5Hex(StringUtils.join(headersToSendForcibly));
                internalTestIFlowDescriptionBuilder.append(hash);
            }
            String internalTestIFlowDescription = internalTestIFlowDescriptionBuilder.toString();
            // Matches the name getInternalTestIFlowData searches for, so the created flow is found
            // by the lookup after creation.
            String internalTestIFlowName = buildIrtTestObjectName(sourceIFlowData.getTechnicalName(), sourceOfDataForTestCaseRunning);

            // Checked in this order with short-circuiting: the configuration comparison, which
            // costs two tenant calls, runs only when a test flow exists and its description still
            // matches.
            if (irtInternalTestIFlowData == null
                || !irtInternalTestIFlowData.getDescription().equals(internalTestIFlowDescription)
                || !areExternalConfigurationsEqual(sourceIFlowData, irtInternalTestIFlowData, requestContext)
            ) {

                // The model is built from the source flow's data and both sender lists, so the
                // test flow always starts from the source's current content.
                IFlowModel iFlowModel = IFlowModel.create(
                    sourceIFlowData,
                    standardComponentTypeInitialSenderMetadataList,
                    notStandardComponentTypeInitialSenderMetadataList
                );

                // With a runtime location id, the test flow is marked not on-premise and its
                // receiver points at the report service; otherwise the location id, on-premise
                // flag and cloud connector URL come from configuration.
                if (StringUtils.isNotBlank(sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId())) {
                    iFlowModel.setOnPremise(false);
                    String receiverAddress = String.format("%s%s", reportUrl, "/api/cpi-testing-mock-data/step/");
                    iFlowModel.setCloudConnectorUrl(receiverAddress);
                } else {
                    iFlowModel.setLocationId(locationId);
                    iFlowModel.setOnPremise(onPremise);
                    iFlowModel.setCloudConnectorUrl(cloudConnectorUrl);
                }

                // Produces the bundled model of the test flow: the source technical name and the
                // test name are passed, and the header settings and source of data are forwarded
                // to the parser.
                IFlowModel irtInternalTestIFlowModel = IFlowModelParser.replacePartsOfIFlowIfNeeds(
                        iFlowModel,
                        new IFlowModelParser.IFlowModelReplacementParameters(
                                true,
                                iFlowModel.getTechnicalName(),
                                internalTestIFlowName,
                                internalTestIFlowName,
                                sourceOfDataForTestCaseRunning,
                                defineHeadersFromInboundMessageToSendForcibly,
                                headersToSendForcibly,
                                false,
                                false,
                                null,
                                null,
                                null
                        )
                );

                // Read from the source flow before the upload so it can be copied to the test flow
                // afterwards; null means there is nothing to copy.
                CpiExternalConfiguration profileConfigParam = iFlowConfigurationRetriever.retrieveSapProfileId(sourceIFlowData.getTechnicalName(), requestContext);

                // An existing test flow is updated in place by its external id, keeping its
                // identity; a missing one is created below with the test name as id.
                if (irtInternalTestIFlowData != null) {

                    UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                        .id(irtInternalTestIFlowData.getExternalId())
                        .name(internalTestIFlowName)
                        .description(internalTestIFlowDescription)
                        .packageExternalId(irtInternalTestPackage.getExternalId())
                        .packageTechnicalName(irtInternalTestPackage.getTechnicalName())
                        .bundledModel(irtInternalTestIFlowModel.getBundledModel())
                        .build();
                    try {
                        // Update failures are rethrown after the optional dump, so a failed update
                        // never goes on to upload configuration or deploy.
                        cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
                    } catch (Exception ex) {
                        // Writes the request metadata as JSON and the bundled model as a zip into
                        // a folder named by package, flow and time, so the failed request can be
                        // replayed or inspected.
                        if (logFailedRequestsOfTestIflowUpdate) {
                            try {
                                Path failedRequestLogPath = Paths.get(
                                    pathToFailedRequestsOfTestIflowUpdate.toString(),
                                    irtInternalTestPackage.getTechnicalName(),
                                    internalTestIFlowName,
                                    FAILED_REQUEST_DATE_FORMAT.format(new Date()) + "-update"
                                );
                                // commons-io creates the missing parent folders, so the dump
                                // folder does not need to exist beforehand.
                                FileUtils.writeStringToFile(
                                    Paths.get(failedRequestLogPath.toString(), "request-metadata.json").toFile(),
                                    new ObjectMapper().writeValueAsString(updateIFlowRequest),
                                    StandardCharsets.UTF_8
                                );
                                FileUtils.writeByteArrayToFile(
                                    Paths.get(failedRequestLogPath.toString(), "bundled-model.zip").toFile(),
                                    irtInternalTestIFlowModel.getBundledModel()
                                );
                            } catch (Exception innerEx) {
                                // A failing dump is only logged, so the original update error is
                                // not hidden by it.
                                log.error("Couldn't log failed internal iflow update request", innerEx);
                            }
                        }
                        throw ex;
                    }
                } else {

                    // Both the id and the name are the test name, which is what
                    // getInternalTestIFlowData later matches on.
                    CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                        .id(internalTestIFlowName)
                        .name(internalTestIFlowName)
                        .description(internalTestIFlowDescription)
                        .packageExternalId(irtInternalTestPackage.getExternalId())
                        .packageTechnicalName(irtInternalTestPackage.getTechnicalName())
                        .bundledModel(irtInternalTestIFlowModel.getBundledModel())
                        .build();

                    try {
                        cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
                    } catch (Exception ex) {
                        // Unlike the update branch, create failures are dumped whether or not
                        // logging of failed requests is enabled.
                        try {
                            Path failedRequestLogPath = Paths.get(
                                pathToFailedRequestsOfTestIflowUpdate.toString(),
                                irtInternalTestPackage.getTechnicalName(),
                                internalTestIFlowName,
                                FAILED_REQUEST_DATE_FORMAT.format(new Date()) + "-create"
                            );
                            FileUtils.writeStringToFile(
                                Paths.get(failedRequestLogPath.toString(), "request-metadata.json").toFile(),
                                new ObjectMapper().writeValueAsString(createIFlowRequest),
                                StandardCharsets.UTF_8
                            );
                            FileUtils.writeByteArrayToFile(
                                Paths.get(failedRequestLogPath.toString(), "bundled-model.zip").toFile(),
                                irtInternalTestIFlowModel.getBundledModel()
                            );
                        } catch (Exception innerEx) {
                            // Only logged, so the rethrow below still reports the original create
                            // error.
                            log.error("Couldn't log failed internal iflow create request", innerEx);
                        }
                        throw ex;
                    }
                }

                // Copies the source's profile configuration to the test flow by name, after create
                // or update, so the flow exists when the upload runs.
                if (Optional.ofNullable(profileConfigParam).isPresent()) {
                    cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                        requestContext,
                        internalTestIFlowName,
                        Collections.singletonList(profileConfigParam));
                }

                // Looked up again because a newly created flow's external id and technical name
                // are needed for deployment.
                irtInternalTestIFlowData = getInternalTestIFlowData(agent, irtInternalTestPackage, sourceIFlowData, sourceOfDataForTestCaseRunning);

                if (irtInternalTestIFlowData != null)
                {
                    // The test flow runs at the source flow's runtime location; this id is not
                    // recorded in any other place for the test flow.
                    irtInternalTestIFlowData.getDeserializedAdditionalData().setRuntimeLocationId(sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId());
                    CpiIntegrationObjectData.TestRunningData testRunningData = irtInternalTestIFlowData.getTestRunningDataMap().computeIfAbsent(sourceOfDataForTestCaseRunning, k -> new CpiIntegrationObjectData.TestRunningData());
                    // Records the senders from the model built from the source, which
                    // enrichSourceIntegrationFlowData then compares with its cache.
                    testRunningData.setSenderMetadataList(iFlowModel.getSenderMetadataList());

                    // Deployment is started asynchronously on the tenant; only the returned task
                    // id is kept for callers to follow.
                    String taskId = cpiIntegrationFlowClient.deployIFlow(
                        requestContext,
                        irtInternalTestPackage.getExternalId(),
                        irtInternalTestIFlowData.getExternalId(),
                        irtInternalTestIFlowData.getTechnicalName()
                    );
                    testRunningData.setTaskId(taskId);
                } else {
                    // Raised when the flow cannot be found right after create or update; the
                    // handler below adds the source title.
                    throw new ApplicationException("Couldn't find test integration flow " + internalTestIFlowName + ".");
                }

            } else {
                // Up-to-date branch: the flow exists, its description matches and its
                // configurations are equal, so it is not rebuilt.
                irtInternalTestIFlowData.getDeserializedAdditionalData().setRuntimeLocationId(sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId());
                // Null means the test flow is not deployed, which leads to the deployment below.
                IntegrationContent deployedArtifact = cpiRuntimeArtifactService.getIFlowRuntimeArtifact(irtInternalTestIFlowData.getTechnicalName(), requestContext);
                if (Optional.ofNullable(deployedArtifact).isPresent()) {
                    // Copied into a final local so the lambda below can capture it.
                    CpiIntegrationObjectData finalIrtInternalTestIFlowData = irtInternalTestIFlowData;
                    // Stored on the source data only when no entry exists for this source of data,
                    // so values set earlier in the same call are kept.
                    sourceIFlowData.getTestRunningDataMap().computeIfAbsent(sourceOfDataForTestCaseRunning, testCaseRunning -> CpiIntegrationObjectData.TestRunningData.builder()
                            .designArtifactVersion(finalIrtInternalTestIFlowData.getVersion())
                            .runtimeArtifactVersion(deployedArtifact.getVersion())
                            .runtimeLocationId(finalIrtInternalTestIFlowData.getDeserializedAdditionalData().getRuntimeLocationId()).build());

                    // A running or starting flow is returned as is: no deployment and no task id,
                    // so enrichSourceIntegrationFlowData copies a null task id.
                    if (deployedArtifact.getStatus().equals("STARTED") || deployedArtifact.getStatus().equals("STARTING")) {
                        return irtInternalTestIFlowData;
                    }
                }
                // Reached when the flow is not deployed or its status is neither STARTED nor
                // STARTING, for example after an error; it is redeployed as it stands.
                CpiIntegrationObjectData.TestRunningData testRunningData = irtInternalTestIFlowData.getTestRunningDataMap().computeIfAbsent(sourceOfDataForTestCaseRunning, k -> new CpiIntegrationObjectData.TestRunningData());
                String taskId = cpiIntegrationFlowClient.deployIFlow(
                    requestContext,
                    irtInternalTestPackage.getExternalId(),
                    irtInternalTestIFlowData.getExternalId(),
                    irtInternalTestIFlowData.getTechnicalName()
                );
                testRunningData.setTaskId(taskId);
            }
        } catch (Exception ex) {
            // The cause's message is copied into this message as well as kept as the cause, and
            // the caller wraps it once more.
            throw new ApplicationException(String.format(
                "Error occurred while checking and updating internal test integration flow for source integration flow  %s: %s",
                sourceIFlowData.getTitle(),
                ex.getMessage()
            ), ex);
        }
        // On the create or update path this is the data from the second lookup, not the object
        // found first.
        return irtInternalTestIFlowData;
    }

    /**
     * Reads the external configurations of both flows with the same request context and treats
     * them as equal when the comparison report shows no difference.
     */
    private boolean areExternalConfigurationsEqual(CpiIntegrationObjectData sourceIFlowData,
                                                   CpiIntegrationObjectData irtInternalTestIFlowData,
                                                   RequestContext requestContext) {
        List<CpiExternalConfiguration> sourceIFlowExternalConfigurationList = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, sourceIFlowData.getTechnicalName());
        List<CpiExternalConfiguration> testIFlowExternalConfigurationList = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, irtInternalTestIFlowData.getTechnicalName());
        DiffReport diffReport = trackedObjectsComparisonServiceFacade.compareIFlowConfigurations(sourceIFlowExternalConfigurationList, testIFlowExternalConfigurationList);
        // Equal only when the diff report has no difference, so any change in a source parameter
        // triggers a rebuild of the test flow.
        return !diffReport.isDiffExists();
    }
}
