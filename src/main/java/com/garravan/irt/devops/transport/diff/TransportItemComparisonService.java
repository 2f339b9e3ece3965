/*
 * Serves one comparison request for a transport item: it loads the item's context, then picks a
 * comparator by the requested comparison kind. The context is built anew for every call and is set
 * up for the item and organization before any comparator sees it. Payload, bundle and iFlow model
 * comparisons return their comparator's result unchanged. Both message mapping comparisons are
 * turned into a map that holds the report's file name and its text.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

/**
 * Compares the versions of a transport item's object the request asks for; a message mapping
 * report comes as its file name and text.
 */
@Service
@RequiredArgsConstructor
public class TransportItemComparisonService {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final AgentDao agentDao;
    private final ImportedVersionVsVersionBeforeImportPayloadDiffComparator payloadDiffComparator;
    private final ImportedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator bundleDiffComparator;
    private final ImportedVersionVsVersionBeforeImportCpiBpmnViewerComparator bpmnViewerComparator;
    private final ImportedVersionVsVersionBeforeImportCpiMessageMappingComparator importedMessageMappingComparator;
    private final VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator toUploadMessageMappingComparator;

    public Object compare(CompareObjectsRequest request, String organizationId) {
        // A new context is made for each call, so no item state is shared between requests.
        TransportEntitiesContext context = new TransportEntitiesContext(transportDao, trackedObjectDao, trackedObjectModelInitializationService, agentDao);
        // Every comparator below is also called with batchMode false.
        context.init(request.getTransportItemId(), organizationId, false);
        // The switch expression has no default, so a new comparison kind does not compile until a
        // case for it is added here.
        return switch (request.getComparison()) {
            case IMPORTED_VS_BEFORE_IMPORT_PAYLOAD -> payloadDiffComparator.compare(request, context, false);
            case IMPORTED_VS_BEFORE_IMPORT_BUNDLE -> bundleDiffComparator.compare(request, context, false);
            case IMPORTED_VS_BEFORE_IMPORT_IFLOW_MODEL -> bpmnViewerComparator.compare(request, context, false);
            case IMPORTED_VS_BEFORE_IMPORT_MESSAGE_MAPPINGS -> report(importedMessageMappingComparator.compare(request, context, false));
            case TO_UPLOAD_VS_CURRENT_TARGET_MESSAGE_MAPPINGS -> report(toUploadMessageMappingComparator.compare(request, context, false));
        };
    }

    private static Map<String, String> report(MutablePair<String, ByteArrayOutputStream> fileNameAndContent) {
        // The report bytes are decoded as UTF-8; Map.of throws on a null file name or null text.
        return Map.of("fileName", fileNameAndContent.getLeft(), "report", fileNameAndContent.getRight().toString(StandardCharsets.UTF_8));
    }
}
