/*
 * Shared groundwork for comparators that report differences between old and new CPI message
 * mappings. Subclasses pick one of two request builders by object type. For an iFlow it loads the
 * message mappings and payloads of both versions through the search service, optionally renaming
 * the new ones. For a single message mapping it pairs the two versions directly. Both builders can
 * change the names of the tracked objects they receive, so callers see renamed objects afterwards;
 * the report builder facade held here lets subclasses turn the request into a report.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractCpiMessageMappingComparator implements TransportItemComparator<MutablePair<String, ByteArrayOutputStream>> {

    /**
     * Set once through the Lombok constructor; subclasses use the search service to load objects
     * and the facade to build the report.
     */
    protected final MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade;
    protected final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Builds a comparison request from the message mappings of two iFlow versions. Both maps come
     * from the search service with the same flags, and batchMode is passed through unchanged. With
     * doApplyNameMapping the new mappings are renamed through createNewTechnicalName for the given
     * landscape and target landscape item before the request is created.
     */
    protected BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForIFlows(TrackedObject oldVersionOfIFlow,
                                                                                                                             TrackedObject newVersionOfIFlow,
                                                                                                                             Landscape landscape,
                                                                                                                             LandscapeItem targetLandscapeItem,
                                                                                                                             boolean doApplyNameMapping,
                                                                                                                             boolean batchMode) {
        Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap = trackedObjectSearchService.getMessageMappingsAndPayloads(oldVersionOfIFlow, true, batchMode);
        Map<TrackedObject, byte[]> newMessageMappingToPayloadMap = trackedObjectSearchService.getMessageMappingsAndPayloads(newVersionOfIFlow, true, batchMode);
        // Renaming edits the TrackedObject keys of the new map in place; the old map is left
        // exactly as loaded.
        if (doApplyNameMapping) {
            newMessageMappingToPayloadMap.keySet().forEach(newMessageMapping -> {
                // Only message mapping entries get a new name, but every entry of the new map,
                // whatever its type, takes the swc name of the new iFlow version.
                if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(newMessageMapping.getObjectType())) {
                    newMessageMapping.setName(getMappedMappingName(newMessageMapping, newVersionOfIFlow.getName(), landscape, targetLandscapeItem));
                    newMessageMapping.setSwcName(newVersionOfIFlow.getSwcName());
                } else {
                    newMessageMapping.setSwcName(newVersionOfIFlow.getSwcName());
                }

            });
        }

        // Only the new iFlow's name is passed along with both maps; the old version's name is not
        // used here.
        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.create(
            oldMessageMappingToPayloadMap,
            newMessageMappingToPayloadMap,
            newVersionOfIFlow.getName(),
            false
        );
    }

    /**
     * Keeps the part of the mapping name after the first '|', converts it to a technical name for
     * the target, and prefixes the given iFlow name. For example, "FlowA|MapX" under iFlow "FlowB"
     * yields "FlowB|" followed by the converted form of "MapX". If the name has no '|', indexOf
     * gives -1, the substring starts at 0, and the whole name is converted.
     */
    private String getMappedMappingName(TrackedObject messageMapping,
                                        String mappedIFlowName,
                                        Landscape landscape,
                                        LandscapeItem targetLandscapeItem) {
        String mappingName = messageMapping.getName().substring(messageMapping.getName().indexOf('|') + 1);
        return String.format("%s|%s",
            mappedIFlowName,
            CpiTransportConfigurationUtils.createNewTechnicalName(mappingName, targetLandscapeItem, messageMapping.getObjectType(), landscape)
        );
    }

    /**
     * Builds a request holding a single pair of mapping versions. The old version may be null, in
     * which case its payload is null too and only the new one is renamed. The new version must not
     * be null, since its name and payload are read without a check.
     */
    protected BuildComparisonReportOfOldAndNewMessageMappingsRequest prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(TrackedObject oldVersionOfMessageMapping,
                                                                                                                                         TrackedObject newVersionOfMessageMapping) {
        byte[] oldVersionOfMessageMappingPayload = oldVersionOfMessageMapping != null ? oldVersionOfMessageMapping.getPayloadEntry().getDecompressedPayload() : null;
        if (oldVersionOfMessageMapping != null) {
            // Both names gain an empty iFlow prefix, so "MapX" becomes "|MapX", the same
            // iFlow|mapping form built by getMappedMappingName; the passed objects themselves are
            // changed.
            oldVersionOfMessageMapping.setName(String.format("%s|%s", "", oldVersionOfMessageMapping.getName()));
        }
        newVersionOfMessageMapping.setName(String.format("%s|%s", "", newVersionOfMessageMapping.getName()));

        return BuildComparisonReportOfOldAndNewMessageMappingsRequest
            .builder()
            .pairsOfMessageMappings(
                Collections.singletonList(
                    PairOfMessageMappings
                        .builder()
                        .oldMessageMapping(oldVersionOfMessageMapping)
                        .oldMessageMappingPayload(oldVersionOfMessageMappingPayload)
                        .newMessageMapping(newVersionOfMessageMapping)
                        .newMessageMappingPayload(newVersionOfMessageMapping.getPayloadEntry().getDecompressedPayload())
                        .build()
                )
            )
            .doRemoveIFlowNameFromReport(true)
            .fileName(newVersionOfMessageMapping.getName())
            .build();
    }

}
