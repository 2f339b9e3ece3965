/*
 * Each public method is one step of the PI to CPI migration routes; it takes the route's body and
 * headers and returns the next body. The check path resolves the ICO tracked object and its PI
 * agent, reads the integrated configuration and its channels from the directory, and matches
 * channels to templates. It then converts the operation mappings once and each requested iFlow to
 * BPMN, and stores all of it as the check context's preview. The migration path loads that check
 * by id and zips one bundle per previewed iFlow; a split then uploads and deploys each bundle
 * against the migration context reloaded by process id.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.MigrationTemplateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Service;

/**
 * The steps of the PI to CPI migration routes. The check reads the integrated configuration and
 * its channels from the PI directory, converts it into the iFlow of each requested iFlow name and
 * keeps the result as the check's preview; the migration uploads (and deploys) the previewed
 * iFlows into the target package. Every route step checks the licence first.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationService {

    private final LicenseService licenseService;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final MigrationTemplateDao migrationTemplateDao;
    private final IntegratedConfiguration750Client integratedConfiguration750Client;
    private final CommunicationChannelClient communicationChannelClient;
    private final ReceiverSettingsService receiverSettingsService;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final RequestContextCreationService requestContextCreationService;
    private final MigrationProcessManager migrationProcessManager;
    private final OperationMappingConversionService operationMappingConversionService;

    /**
     * Route entry of the check. The licence validation for the organization runs before anything
     * is read or converted, and the batchMode header is passed on to every lookup.
     */
    public MigrationCheckProcessContext checkAndPrepareDataForMigration(@Body MigrationCheckProcessContext context, @Header("batchMode") boolean batchMode)
        throws JDOMException, IOException {
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(context.getOrganizationId(), true, batchMode);
        return prepareMigrationPreview(context, batchMode);
    }

    /**
     * Converts the integrated configuration for every iFlow of the request that is not excluded.
     */
    public MigrationCheckProcessContext prepareMigrationPreview(MigrationCheckProcessContext context, boolean batchMode) throws JDOMException, IOException {
        MigrationCheckRequest request = context.getMigrationCheckRequest();
        // Gives the request a profile type when it has none, before the options are read below.
        request.initProfileTypeIfNull();
        // Fails with ApplicationException unless the id names a tracked object of this
        // organization whose type is ICO.
        TrackedObject piIntegrationObject = getIntegratedConfigurationTrackedObject(request.getPiIntegrationObjectId(), context.getOrganizationId(), batchMode);
        context.logProgress(String.format("Reading integrated configuration %s", piIntegrationObject.getName()));
        // Connection properties of the PI agent that owns the ICO; both directory reads below use
        // them.
        ConnectionProperties connectionProperties = getPiAgent(piIntegrationObject, batchMode).toConnectionProperties();
        // The tracked object's name encodes the message header that identifies the configuration
        // in the directory.
        IntegratedConfiguration750 integratedConfiguration = readIntegratedConfiguration(connectionProperties, piIntegrationObject.getName());
        Map<CommunicationChannelID, ChannelData> channelsMap = readChannels(connectionProperties, integratedConfiguration);

        List<MigrationTemplate> migrationTemplates = getMigrationTemplates(context.getOrganizationId(), batchMode);
        Map<XsltKey, XsltData> xsltMap = new HashMap<>();
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            // Templates marked only for retry never enter the map. putIfAbsent keeps the first
            // template for each direction and adapter type in list order, so of two sender
            // templates for the same adapter the earlier one is used.
            if (!migrationTemplate.isOnlyForRetry()) {
                xsltMap.putIfAbsent(new XsltKey(migrationTemplate.getDirection(), migrationTemplate.getAdapterType()),
                    XsltData.of(migrationTemplate.getId(), migrationTemplate.getName(), migrationTemplate.getXsltPayload()));
            }
        }
        // A channel without a matching template does not stop the check; it is listed in this
        // result, and its mapping row gets a null template name.
        MigrationTemplatesDirectoryExistenceValidationResult validationResult = new MigrationTemplatesDirectoryExistenceValidationResult();
        Set<ChannelMapping> channelsMapping = new LinkedHashSet<>();
        for (ChannelData channelData : channelsMap.values()) {
            CommunicationChannel channel = channelData.getCommunicationChannel();
            // The lookup key uses the channel's adapter type as an enum constant, so an adapter
            // type that has no constant is looked up under UNDEFINED.
            XsltData xsltData = xsltMap.get(new XsltKey(channel.getDirection(), adapterType(channel)));
            if (xsltData == null) {
                // Records the channel id followed by its adapter type and direction in brackets.
                validationResult.getChannelsWithoutTemplate().add(String.format("%s (%s %s)", channel.getCommunicationChannelID(), channel.getAdapterType(), channel.getDirection()));
            }
            channelsMapping.add(new ChannelMapping(channel.getCommunicationChannelID().toString(), String.valueOf(channel.getDirection()),
                channel.getAdapterType(), xsltData == null ? null : xsltData.getMigrationTemplateName()));
        }

        MigrationLogData migrationLogData = new MigrationLogData();
        // Built from the request's CPI resources, the PI agent and the target CPI agent. The same
        // registry is handed to the operation mapping conversion, and its processed resources are
        // stored in the preview.
        SharedArtifactRegistry sharedArtifactRegistry = operationMappingConversionService.sharedArtifactRegistry(request.getCpiResources(),
            piIntegrationObject.getAgentId(), request.getCpiAgentId(), context.getOrganizationId(), batchMode, migrationLogData);
        // Operation mappings are converted once for all iFlows. The conversion receives the
        // context's resource map, whose files the migration later packs into every bundle.
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = operationMappingConversionService.convertOperationMappings(
            piIntegrationObject, integratedConfiguration, context.getIflowResources(), migrationLogData, sharedArtifactRegistry, batchMode);
        List<MigrationPreview.IFlowPreviewData> iflowPreviewDataList = new ArrayList<>();
        for (IFlowMigrationData iflowMigrationData : request.getInboundIflowMigrationDataList()) {
            // An excluded iFlow still gets a preview entry, built from its request data only, so
            // the preview lists every requested iFlow; the build step skips it again.
            if (iflowMigrationData.isExcluded()) {
                iflowPreviewDataList.add(new MigrationPreview.IFlowPreviewData(iflowMigrationData));
                continue;
            }
            MigrationOptions migrationOptions = iflowMigrationData.getMigrationOptions();
            IFlowParameters iflowParameters = new IFlowParameters();
            // The request's prefixes are prepended: for example, technical prefix PI_ and name
            // Orders give PI_Orders. The build step rebuilds the same names.
            iflowParameters.setIflowTechnicalName(request.getIflowTechnicalNamePrefix() + iflowMigrationData.getIflowTechnicalName());
            iflowParameters.setIflowDisplayedName(request.getIflowDisplayedNamePrefix() + iflowMigrationData.getIflowDisplayedName());
            ICOParameters icoParameters = new ICOParameters();
            icoParameters.setIcoName(piIntegrationObject.getName());
            // Each iFlow gets its own input with its own options and names. It shares the
            // configuration, channels, templates, converted mappings and the single log data
            // object, so the log collects entries from all iFlows.
            ConversionInputData conversionInputData = new ConversionInputData(integratedConfiguration, channelsMap, xsltMap, operationMappingEntityMap, new HashMap<>())
                .withMigrationLogData(migrationLogData)
                .withMigrationOptions(migrationOptions)
                .withIflowParameters(iflowParameters)
                .withIcoParameters(icoParameters);
            // Pipeline inbound processing and conversion profiles use a dedicated processor; every
            // other profile uses the default one.
            ConversionProcessor conversionProcessor = ProfileType.isPipelineInboundProcessingOrConversionProfile(migrationOptions.getProfileType())
                ? ConversionProcessor.buildForPipelineInboundProfile()
                : ConversionProcessor.build();
            MainProcessConversionResult conversionResult = conversionProcessor.convert(conversionInputData);
            // The BPMN generator uses the same per-iFlow options as the conversion and writes into
            // the shared log data.
            String bpmnXml = new GraphToBpmnConverter(migrationOptions).convert(conversionResult, migrationLogData).getBpmnXmlCpiIflow();
            context.logProgress(String.format("Converted into iFlow %s", iflowParameters.getIflowTechnicalName()));
            // The preview entry keeps the BPMN together with the iFlow's request data and the
            // check's request id.
            iflowPreviewDataList.add(new MigrationPreview.IFlowPreviewData(bpmnXml, iflowMigrationData, context.getRequestId()));
        }

        // The preview holds the iFlow entries, channel mappings, the templates used for the
        // lookup, the log, the template validation result, the receiver settings and the
        // registry's processed resources. The receiver settings are derived from the
        // configuration, the request's own list, its initial-check flag and its profile type.
        context.setMigrationPreview(new MigrationPreview(
            iflowPreviewDataList,
            new ArrayList<>(),
            channelsMapping,
            migrationTemplates,
            migrationLogData,
            context.getRequestId(),
            validationResult,
            receiverSettingsService.getReceiverSettingsList(integratedConfiguration, request.getReceiverSettingsList(), request.isInitialCheck(),
                request.getMigrationOptions().getProfileType()),
            sharedArtifactRegistry.getProcessedCpiResources(),
            request.getMigrationOptions(),
            false
        ));
        // The same context object goes back to the route as the next body.
        return context;
    }

    /**
     * One iFlow bundle for each previewed iFlow of the check the request names; the split of the
     * route uploads them one by one.
     */
    public List<IFlowToUpload> buildIFlows(@Body MigrationProcessContext context, @Header("batchMode") boolean batchMode) throws IOException {
        // Licence validation comes first, as in the check.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(context.getOrganizationId(), true, batchMode);
        return buildIFlowsFromPreview(context);
    }

    public List<IFlowToUpload> buildIFlowsFromPreview(MigrationProcessContext context) throws IOException {
        // The check context is looked up by the id the request names, in the same manager that
        // holds this migration.
        MigrationProcessAbstractContext checkContext = migrationProcessManager.getMigrationProcessAbstractContext(context.getMigrationRequest().getCheckProcessId());
        // Rejects an unknown id, a context of another kind, a check whose preview is not set yet,
        // and a check of another organization, each with the same ApplicationException.
        if (!(checkContext instanceof MigrationCheckProcessContext) || ((MigrationCheckProcessContext) checkContext).getMigrationPreview() == null
            || !context.getOrganizationId().equals(checkContext.getOrganizationId())) {
            throw new ApplicationException(String.format("Migration check %s has no preview to migrate", context.getMigrationRequest().getCheckProcessId()));
        }
        MigrationCheckRequest checkRequest = ((MigrationCheckProcessContext) checkContext).getMigrationCheckRequest();
        List<IFlowToUpload> iflows = new ArrayList<>();
        for (MigrationPreview.IFlowPreviewData iflowPreviewData : ((MigrationCheckProcessContext) checkContext).getMigrationPreview().getInboundIflowPreviewDataList()) {
            // Excluded iFlows get no bundle and are not recorded in the request.
            if (iflowPreviewData.getIflowMigrationData().isExcluded()) {
                continue;
            }
            // Each migrated preview entry is appended to the request's list, so once the build has
            // run the request lists what was migrated.
            context.getMigrationRequest().getIflowDataList().add(iflowPreviewData);
            // Names are rebuilt from the check's prefixes, so they match the names the BPMN was
            // converted with.
            String technicalName = checkRequest.getIflowTechnicalNamePrefix() + iflowPreviewData.getIflowMigrationData().getIflowTechnicalName();
            String displayedName = checkRequest.getIflowDisplayedNamePrefix() + iflowPreviewData.getIflowMigrationData().getIflowDisplayedName();
            // Every bundle gets the whole resource map of the check, not only the files of its own
            // iFlow.
            iflows.add(new IFlowToUpload(technicalName, displayedName, bundle(technicalName, displayedName, iflowPreviewData.getBpmnXml(),
                ((MigrationCheckProcessContext) checkContext).getIflowResources())));
        }
        // The count excludes skipped iFlows: three previews with one excluded log Built 2
        // iFlow(s).
        context.logProgress(String.format("Built %d iFlow(s)", iflows.size()));
        return iflows;
    }

    /**
     * Runs once per bundle of the split. The migration context is reloaded by the processId
     * header, and its target agent and integration package must already be set.
     */
    public IFlowToUpload uploadIFlow(@Body IFlowToUpload iflow, @Header("processId") String processId) {
        MigrationProcessContext context = migrationProcessManager.getMigrationProcessContext(processId);
        // The facade call receives the agent, the package's names and external id, the iFlow
        // names, a description that names the source check, and the zipped bundle.
        cpiClientsDecoratorFacade.createOrUpdateIflow(
            context.getTargetAgent(),
            context.getIntegrationPackage().getTechnicalName(),
            context.getIntegrationPackage().getDisplayedName(),
            context.getIntegrationPackage().getExternalId(),
            iflow.getTechnicalName(),
            iflow.getDisplayedName(),
            String.format("Migrated from %s", context.getMigrationRequest().getCheckProcessId()),
            iflow.getBundledModel()
        );
        // Recorded only after the upload call returns, so post-processing lists just the iFlows
        // that reached the package.
        context.getMigratedIflows().add(iflow.getTechnicalName());
        context.logProgress(String.format("Uploaded iFlow %s into package %s", iflow.getTechnicalName(), context.getIntegrationPackage().getTechnicalName()));
        return iflow;
    }

    public IFlowToUpload deployIFlow(@Body IFlowToUpload iflow, @Header("processId") String processId) {
        MigrationProcessContext context = migrationProcessManager.getMigrationProcessContext(processId);
        // A request context is created from the target agent for each deployed iFlow.
        RequestContext requestContext = requestContextCreationService.createRequestContext(context.getTargetAgent());
        // Deployment goes through the public API by technical name; the log line only states that
        // it was started.
        cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, iflow.getTechnicalName());
        context.logProgress(String.format("Deployment of iFlow %s is started", iflow.getTechnicalName()));
        return iflow;
    }

    /**
     * A migrated scenario uses no value mappings or partner directory entries of its own, so
     * nothing is uploaded; the step is logged for the user.
     */
    public MigrationProcessContext uploadPartnerDirectoryObjects(@Body MigrationProcessContext context) {
        context.logProgress("No partner directory objects to upload");
        return context;
    }

    /**
     * The integrated configuration a tracked object of the organization stands for, read from its
     * PI system's directory.
     */
    public IntegratedConfiguration750 readIntegratedConfiguration(String piIntegrationObjectId, String organizationId) {
        // Used outside the routes, without batch mode.
        TrackedObject piIntegrationObject = getIntegratedConfigurationTrackedObject(piIntegrationObjectId, organizationId, false);
        return readIntegratedConfiguration(getPiAgent(piIntegrationObject, false).toConnectionProperties(), piIntegrationObject.getName());
    }

    private TrackedObject getIntegratedConfigurationTrackedObject(String piIntegrationObjectId, String organizationId, boolean batchMode) {
        // The lookup is scoped to the organization, so an id from another organization is not
        // found.
        TrackedObject piIntegrationObject = trackedObjectDao.getByIdAndOrganizationId(piIntegrationObjectId, organizationId, batchMode);
        if (piIntegrationObject == null || piIntegrationObject.getObjectType() != TrackedObjectType.ICO) {
            throw new ApplicationException(String.format("Can't find integrated configuration by id %s", piIntegrationObjectId));
        }
        return piIntegrationObject;
    }

    private Agent getPiAgent(TrackedObject piIntegrationObject, boolean batchMode) {
        // The agent must belong to the same organization as the tracked object.
        Agent piAgent = agentDao.getByIdAndOrganizationId(piIntegrationObject.getAgentId(), piIntegrationObject.getOrganizationId(), batchMode);
        if (piAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", piIntegrationObject.getAgentId()));
        }
        return piAgent;
    }

    private IntegratedConfiguration750 readIntegratedConfiguration(ConnectionProperties connectionProperties, String name) {
        // The name holds six pipe-separated parts: sender party, sender component, interface name,
        // interface namespace, receiver party and receiver component. splitPreserveAllTokens keeps
        // empty parts, so |BC_A|Orders|urn:x||BC_B gives six parts with both parties empty; any
        // other count is rejected.
        String[] parts = StringUtils.splitPreserveAllTokens(name, "|");
        if (parts.length != 6) {
            throw new ApplicationException(String.format("%s is not the name of an integrated configuration", name));
        }
        MessageHeaderID id = MessageHeaderID.builder()
            .senderPartyID(parts[0]).senderComponentID(parts[1]).interfaceName(parts[2]).interfaceNamespace(parts[3])
            .receiverPartyID(parts[4]).receiverComponentID(parts[5])
            .build();
        try {
            // Only the first configuration returned is used; an empty result is reported as not
            // found.
            return integratedConfiguration750Client.read(connectionProperties, List.of(id)).stream().findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Integrated configuration %s is not found in the PI directory", name)));
        } catch (com.garravan.integration.directory.exception.DirectoryOperationException ex) {
            // Directory errors are rethrown as ApplicationException with the same message and the
            // cause kept.
            throw new ApplicationException(ex.getMessage(), ex);
        }
    }

    /**
     * The sender channel and the receiver channels, each with its XML form.
     */
    private Map<CommunicationChannelID, ChannelData> readChannels(ConnectionProperties connectionProperties, IntegratedConfiguration750 integratedConfiguration) {
        List<CommunicationChannelID> ids = new ArrayList<>();
        // The sender channel and the channel of each outbound processing are read in one call;
        // absent channels are left out.
        if (integratedConfiguration.getSenderCommunicationChannel() != null) {
            ids.add(integratedConfiguration.getSenderCommunicationChannel());
        }
        for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
            if (outboundProcessing.getCommunicationChannel() != null) {
                ids.add(outboundProcessing.getCommunicationChannel());
            }
        }
        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();
        try {
            for (CommunicationChannel channel : communicationChannelClient.read(connectionProperties, ids)) {
                // Each channel is kept, keyed by its id, together with the XML built from it, for
                // the conversion and the template lookup.
                channelsMap.put(channel.getCommunicationChannelID(), ChannelData.of(channel, channelXml(channel)));
            }
        } catch (com.garravan.integration.directory.exception.DirectoryOperationException ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
        return channelsMap;
    }

    /**
     * The channel as the directory writes it: adapter metadata and adapter-specific attributes.
     */
    private static byte[] channelXml(CommunicationChannel channel) {
        // Writes ChannelID, ComponentID, the adapter name under AdapterMetadata, Direction, and
        // one AdapterSpecificAttribute with Name and Value per attribute; defaultString turns null
        // values into empty text.
        Element root = new Element("CommunicationChannel");
        root.addContent(new Element("ChannelID").setText(channel.getCommunicationChannelID().getChannelID()));
        root.addContent(new Element("ComponentID").setText(StringUtils.defaultString(channel.getCommunicationChannelID().getComponentID())));
        root.addContent(new Element("AdapterMetadata").addContent(new Element("Name").setText(StringUtils.defaultString(channel.getAdapterType()))));
        root.addContent(new Element("Direction").setText(String.valueOf(channel.getDirection())));
        channel.getAttributes().forEach((name, value) -> root.addContent(new Element("AdapterSpecificAttribute")
            .addContent(new Element("Name").setText(name))
            .addContent(new Element("Value").setText(StringUtils.defaultString(value)))));
        // Serialized with XMLOutputter's default format and encoded as UTF-8.
        return new XMLOutputter().outputString(new Document(root)).getBytes(StandardCharsets.UTF_8);
    }

    private static com.garravan.irt.common.model.enumeration.AdapterType adapterType(CommunicationChannel channel) {
        try {
            // Upper-cases the adapter type with Locale.ROOT before the lookup, so the result does
            // not depend on the default locale. A name with no constant falls back to UNDEFINED.
            return com.garravan.irt.common.model.enumeration.AdapterType.valueOf(String.valueOf(channel.getAdapterType()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return com.garravan.irt.common.model.enumeration.AdapterType.UNDEFINED;
        }
    }

    /**
     * The organization's templates; the shipped defaults while it has none.
     */
    private List<MigrationTemplate> getMigrationTemplates(String organizationId, boolean batchMode) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId, batchMode);
        return migrationTemplates.isEmpty() ? MigrationTemplateUtils.getMigrationTemplates(organizationId) : migrationTemplates;
    }

    /**
     * The iFlow bundle: a manifest, the model under the iFlow's technical name and the resources
     * (converted message mappings, their schemas and scripts) by their path.
     */
    private static byte[] bundle(String technicalName, String displayedName, String bpmnXml, Map<String, byte[]> resources) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The manifest comes first, then the model, then each resource under its own key. The
        // resources come in key order because the check keeps them in a TreeMap.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // Manifest headers end in CRLF. The symbolic name is the technical name, and the
            // version is always 1.0.0.
            zip.write(String.format("Manifest-Version: 1.0\r\nBundle-SymbolicName: %s\r\nBundle-Name: %s\r\nBundle-Version: 1.0.0\r\n", technicalName, displayedName)
                .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(String.format("src/main/resources/scenarioflows/integrationflow/%s.iflw", technicalName)));
            zip.write(bpmnXml.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
                // Keys are used verbatim as entry names; a key equal to the manifest or model path
                // makes putNextEntry throw a ZipException for the duplicate entry.
                zip.putNextEntry(new ZipEntry(resource.getKey()));
                zip.write(resource.getValue());
            }
        }
        // Read only after the try block has closed the stream, which writes the zip's central
        // directory.
        return bytes.toByteArray();
    }

    /**
     * One item of the upload split, holding the names and the zipped bundle; toString leaves out
     * the bytes to keep log lines short.
     */
    @Getter
    @ToString(exclude = "bundledModel")
    @AllArgsConstructor
    public static class IFlowToUpload {
        private final String technicalName;
        private final String displayedName;
        private final byte[] bundledModel;
    }
}
