package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow.LocalProcessesEmbedder;
import com.garravan.irt.devops.pitocpimigration.dto.response.OperationMappingMigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.OperationMappingEnricher;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import com.garravan.irt.service.LicenseService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.jdom2.Document;
import org.springframework.stereotype.Service;

/**
 * The steps of the operation mapping migration routes: the check embeds the PI operation mapping
 * as local process(es) into the BPMN of an existing iFlow, the migration uploads that iFlow. B2B
 * mode (agreements with generic mappings) is not built.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationMappingMigrationService {

    private final LicenseService licenseService;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    private final MigrationProcessManager migrationProcessManager;

    public OperationMappingMigrationCheckProcessContext checkAndPrepareDataForMigration(@Body OperationMappingMigrationCheckProcessContext context,
                                                                                        @Header("batchMode") boolean batchMode) throws Exception {
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(context.getOrganizationId(), true, batchMode);
        OperationMappingMigrationCheckRequest request = context.getOperationMappingMigrationCheckRequest();
        TrackedObject operationMapping = getTrackedObject(request.getOperationMappingId(), null, context.getOrganizationId(), batchMode);
        operationMapping.setChildObjects(trackedObjectSearchService.getChildObjects1stLevel(operationMapping.getAgentId(), operationMapping.getId(), context.getOrganizationId(), batchMode));
        Document operationMappingDocument = XmlJdom2Utils.getDocument(getPayload(operationMapping, batchMode));
        String operationMappingName = StringUtils.substringBefore(operationMapping.getName(), "|");

        MigrationLogData migrationLogData = new MigrationLogData();
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity(operationMappingName, OperationMappingEntity.OperationMappingType.ASYNC, operationMappingDocument);
        new OperationMappingEnricher(operationMappingEntity, migrationLogData, operationMapping, false).enrich();
        if (operationMappingEntity.getMappingPrograms().stream().anyMatch(program -> program.getType() == MappingProgram.Type.RESPONSE)) {
            operationMappingEntity.setOperationMappingType(OperationMappingEntity.OperationMappingType.SYNC);
        }
        operationMappingEntity.getMappingPrograms().stream().filter(MessageMappingEntity.class::isInstance).forEach(program -> MigrationLogger.addMessage(
            migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.MAPPING_CONVERSION,
            String.format("Message mapping %s is called by its name; migrate it into the iFlow's resources", program.getShortName()), operationMappingName));

        TrackedObject iflow = getTrackedObject(request.getIflowTrackedObjectId(), TrackedObjectType.CPI_IFLOW, context.getOrganizationId(), batchMode);
        MutablePair<String, byte[]> model = IFlowModel.create(iflow.getName(), getPayload(iflow, batchMode)).getModelXml();
        String bpmnXml = LocalProcessesEmbedder.embedOperationMappingIntoIFlow(operationMappingName, operationMappingEntity, new HashMap<>(),
            model.getRight(), request.isReplaceExistingLocalProcess());
        context.logProgress(String.format("Operation mapping %s is embedded into iFlow %s", operationMappingName, iflow.getName()));
        context.setOperationMappingMigrationPreview(new OperationMappingMigrationPreview(migrationLogData, context.getRequestId(), request.getCpiResources(), bpmnXml));
        return context;
    }

    public OperationMappingMigrationCheckProcessContext checkAndPrepareDataForB2BMigration(@Body OperationMappingMigrationCheckProcessContext context) {
        throw new ApplicationException("B2B migration of operation mappings is not supported");
    }

    /**
     * The iFlow's bundle with the model the check prepared (archiveName is the check's process id).
     */
    public byte[] buildIFlow(@Body OperationMappingMigrationProcessContext context, @Header("batchMode") boolean batchMode) {
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(context.getOrganizationId(), true, batchMode);
        if (context.getOperationMappingMigrationRequest().isB2bMode()) {
            throw new ApplicationException("B2B migration of operation mappings is not supported");
        }
        MigrationProcessAbstractContext checkContext = migrationProcessManager.getMigrationProcessAbstractContext(context.getOperationMappingMigrationRequest().getArchiveName());
        if (!(checkContext instanceof OperationMappingMigrationCheckProcessContext)
            || ((OperationMappingMigrationCheckProcessContext) checkContext).getOperationMappingMigrationPreview() == null
            || !context.getOrganizationId().equals(checkContext.getOrganizationId())) {
            throw new ApplicationException(String.format("Operation mapping migration check %s has no preview to migrate", context.getOperationMappingMigrationRequest().getArchiveName()));
        }
        String bpmnXml = ((OperationMappingMigrationCheckProcessContext) checkContext).getOperationMappingMigrationPreview().getBpmnXml();
        if (StringUtils.isNotBlank(context.getOperationMappingMigrationRequest().getCalculatedXml())) {
            bpmnXml = LocalProcessesEmbedder.replaceBpmnDiagram(bpmnXml, context.getOperationMappingMigrationRequest().getCalculatedXml());
        }
        TrackedObject iflow = context.getIflowTrackedObject();
        IFlowModel iflowModel = IFlowModel.create(iflow.getName(), getPayload(iflow, batchMode));
        return iflowModel.replaceEntries(iflowModel.getModelXml().getLeft(), iflowModel.getModelXml().getLeft(), bpmnXml.getBytes(StandardCharsets.UTF_8)).getBundledModel();
    }

    public OperationMappingMigrationProcessContext uploadIFlow(@Body byte[] bundledModel, @Header("processId") String processId) {
        OperationMappingMigrationProcessContext context = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        cpiClientsDecoratorFacade.createOrUpdateIFlow(context.getTargetAgent(), context.getIflowTrackedObject(), bundledModel);
        context.logProgress(String.format("Uploaded iFlow %s", context.getIflowTrackedObject().getName()));
        return context;
    }

    public OperationMappingMigrationProcessContext createOrUpdateIFlowAndPackage(@Body OperationMappingMigrationProcessContext context) {
        throw new ApplicationException("B2B migration of operation mappings is not supported");
    }

    public OperationMappingMigrationProcessContext createB2BObjects(@Body OperationMappingMigrationProcessContext context) {
        throw new ApplicationException("B2B migration of operation mappings is not supported");
    }

    /**
     * The tracked object of the organization with the id, of the given type when one is given.
     */
    private TrackedObject getTrackedObject(String id, TrackedObjectType type, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (trackedObject == null || type != null && trackedObject.getObjectType() != type) {
            throw new ApplicationException(String.format("Can't find %s by id %s", type == null ? "operation mapping" : type.getTitle(), id));
        }
        return trackedObject;
    }

    private byte[] getPayload(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payload = trackedObject.getPayloadId() == null ? null
            : blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("%s has no payload; synchronize it first", trackedObject.getName()));
        }
        return payload.getDecompressedPayload();
    }
}
