/*
 * Camel bean steps for migrating a PI operation mapping into an existing CPI iFlow. The check
 * validates the license, converts the mapping through OperationMappingConversionService, embeds it
 * into the iFlow's BPMN, and keeps that BPMN and the converted resources in its context as a
 * preview. The migration later finds the check context by archive name through
 * MigrationProcessManager, rebuilds the iFlow bundle from the stored BPMN and resources, and
 * uploadIFlow sends the bytes to the target agent. The check must therefore have run, and its
 * context must still be held by the manager, before buildIFlow. The B2B steps always throw
 * ApplicationException.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow.LocalProcessesEmbedder;
import com.garravan.irt.devops.pitocpimigration.dto.response.OperationMappingMigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

/**
 * The steps of the operation mapping migration routes: the check embeds the PI operation mapping
 * as local process(es) into the BPMN of an existing iFlow and converts its message mappings into the
 * iFlow's resources, the migration uploads that iFlow. B2B
 * mode (agreements with generic mappings) is not built.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OperationMappingMigrationService {

    private final LicenseService licenseService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    private final MigrationProcessManager migrationProcessManager;
    private final OperationMappingConversionService operationMappingConversionService;

    public OperationMappingMigrationCheckProcessContext checkAndPrepareDataForMigration(@Body OperationMappingMigrationCheckProcessContext context,
                                                                                        @Header("batchMode") boolean batchMode) throws Exception {
        // The license is validated for the context's organization before any object is read.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(context.getOrganizationId(), true, batchMode);
        return prepareOperationMappingMigrationPreview(context, batchMode);
    }

    /**
     * The operation mapping embedded into the iFlow's BPMN; its message mappings are converted into
     * the iFlow's resources.
     */
    public OperationMappingMigrationCheckProcessContext prepareOperationMappingMigrationPreview(OperationMappingMigrationCheckProcessContext context,
                                                                                                boolean batchMode) throws Exception {
        OperationMappingMigrationCheckRequest request = context.getOperationMappingMigrationCheckRequest();
        // Throws ApplicationException when the id is unknown in the organization or does not
        // belong to an operation mapping.
        TrackedObject operationMapping = getTrackedObject(request.getOperationMappingId(), TrackedObjectType.OPERATION_MAPPING, context.getOrganizationId(), batchMode);
        // One log collects the messages of the registry and of every converter, and it ends up in
        // the preview.
        MigrationLogData migrationLogData = new MigrationLogData();
        // The registry is built for the PI agent the mapping was tracked on and the CPI agent the
        // request names.
        SharedArtifactRegistry sharedArtifactRegistry = operationMappingConversionService.sharedArtifactRegistry(request.getCpiResources(),
            operationMapping.getAgentId(), request.getCpiAgentId(), context.getOrganizationId(), batchMode, migrationLogData);
        // Converted message mappings are written into the context's iflowResources, which
        // buildIFlowFromPreview later reads back from this context.
        OperationMappingEntity operationMappingEntity = operationMappingConversionService.convertOperationMapping(operationMapping.getId(),
            context.getOrganizationId(), context.getIflowResources(), migrationLogData, sharedArtifactRegistry, batchMode);
        String operationMappingName = operationMappingEntity.getName();

        TrackedObject iflow = getTrackedObject(request.getIflowTrackedObjectId(), TrackedObjectType.CPI_IFLOW, context.getOrganizationId(), batchMode);
        // getModelXml gives the model entry's path on the left and its XML bytes on the right;
        // only the XML is used here.
        MutablePair<String, byte[]> model = IFlowModel.create(iflow.getName(), getPayload(iflow, batchMode)).getModelXml();
        String bpmnXml = LocalProcessesEmbedder.embedOperationMappingIntoIFlow(operationMappingName, operationMappingEntity, new HashMap<>(),
            model.getRight(), request.isReplaceExistingLocalProcess());
        context.logProgress(String.format("Operation mapping %s is embedded into iFlow %s", operationMappingName, iflow.getName()));
        // The preview carries the log, the request id, the CPI resources the registry processed
        // and the new BPMN; the migration step takes the BPMN from it.
        context.setOperationMappingMigrationPreview(new OperationMappingMigrationPreview(migrationLogData, context.getRequestId(),
            sharedArtifactRegistry.getProcessedCpiResources(), bpmnXml));
        return context;
    }

    public OperationMappingMigrationCheckProcessContext checkAndPrepareDataForB2BMigration(@Body OperationMappingMigrationCheckProcessContext context) {
        throw new ApplicationException("B2B migration of operation mappings is not supported");
    }

    /**
     * The iFlow's bundle with the model and the resources the check prepared (archiveName is the
     * check's process id).
     */
    public byte[] buildIFlow(@Body OperationMappingMigrationProcessContext context, @Header("batchMode") boolean batchMode) {
        // The license is validated again at migration time, separately from the check.
        licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(context.getOrganizationId(), true, batchMode);
        return buildIFlowFromPreview(context, batchMode);
    }

    public byte[] buildIFlowFromPreview(OperationMappingMigrationProcessContext context, boolean batchMode) {
        // B2B requests are rejected before the check context is looked up.
        if (context.getOperationMappingMigrationRequest().isB2bMode()) {
            throw new ApplicationException("B2B migration of operation mappings is not supported");
        }
        // The archive name is the check's process id, so the check's context must still be held by
        // the manager.
        MigrationProcessAbstractContext checkContext = migrationProcessManager.getMigrationProcessAbstractContext(context.getOperationMappingMigrationRequest().getArchiveName());
        // Throws unless the stored context is an operation mapping check that has a preview and
        // belongs to the migration's organization.
        if (!(checkContext instanceof OperationMappingMigrationCheckProcessContext)
            || ((OperationMappingMigrationCheckProcessContext) checkContext).getOperationMappingMigrationPreview() == null
            || !context.getOrganizationId().equals(checkContext.getOrganizationId())) {
            throw new ApplicationException(String.format("Operation mapping migration check %s has no preview to migrate", context.getOperationMappingMigrationRequest().getArchiveName()));
        }
        String bpmnXml = ((OperationMappingMigrationCheckProcessContext) checkContext).getOperationMappingMigrationPreview().getBpmnXml();
        // A blank calculated XML keeps the check's BPMN; otherwise its diagram is replaced with
        // the one from the request.
        if (StringUtils.isNotBlank(context.getOperationMappingMigrationRequest().getCalculatedXml())) {
            bpmnXml = LocalProcessesEmbedder.replaceBpmnDiagram(bpmnXml, context.getOperationMappingMigrationRequest().getCalculatedXml());
        }
        TrackedObject iflow = context.getIflowTrackedObject();
        IFlowModel iflowModel = IFlowModel.create(iflow.getName(), getPayload(iflow, batchMode));
        // The model entry keeps its path and gets the BPMN encoded as UTF-8.
        iflowModel.replaceEntries(iflowModel.getModelXml().getLeft(), iflowModel.getModelXml().getLeft(), bpmnXml.getBytes(StandardCharsets.UTF_8));
        // the converted message mappings and what they need replace files of the same path
        Map<String, byte[]> iflowResources = ((OperationMappingMigrationCheckProcessContext) checkContext).getIflowResources();
        // Every resource path is passed to replaceEntries with a null name and content before the
        // bundle is rebuilt, so that path is not carried by both the bundled model and the entries
        // added below.
        iflowResources.keySet().forEach(path -> iflowModel.replaceEntries(path, null, null));
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // Copies the bundled model's zip into a new one and appends each resource as an entry at
        // its path.
        ZipUtil.addEntries(new ByteArrayInputStream(iflowModel.getBundledModel()),
            iflowResources.entrySet().stream().map(resource -> new ByteSource(resource.getKey(), resource.getValue())).toArray(ZipEntrySource[]::new), bundle);
        return bundle.toByteArray();
    }

    public OperationMappingMigrationProcessContext uploadIFlow(@Body byte[] bundledModel, @Header("processId") String processId) {
        // The context is looked up again through the processId header, because the body of this
        // step is the bundle bytes.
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
        // Throws when nothing with the id exists in the organization, or when a type is given and
        // the object has another type; with a null type any object passes.
        if (trackedObject == null || type != null && trackedObject.getObjectType() != type) {
            throw new ApplicationException(String.format("Can't find %s by id %s", type == null ? "operation mapping" : type.getTitle(), id));
        }
        return trackedObject;
    }

    private byte[] getPayload(TrackedObject trackedObject, boolean batchMode) {
        // A missing payload id and a missing blob both end in the same "synchronize it first"
        // error.
        BlobStoreEntry payload = trackedObject.getPayloadId() == null ? null
            : blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
        if (payload == null) {
            throw new ApplicationException(String.format("%s has no payload; synchronize it first", trackedObject.getName()));
        }
        return payload.getDecompressedPayload();
    }
}
