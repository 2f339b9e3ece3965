/*
 * Builds one UTF-8 text report for pairs of old and new message mappings and returns it with its
 * file name. Each pair gets a heading line with its state, followed by its diff; zip payloads are
 * diffed as archives through DiffUtilsComparisonService, text payloads as a unified diff, and
 * other bytes only as equal or not.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.facade.dto.PairOfMessageMappings;
import com.garravan.irt.common.model.TrackedObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

/**
 * A text report of the message mappings of two versions: for each one whether it was added,
 * removed, changed or kept, and the diff of its changed files.
 */
@Service
@RequiredArgsConstructor
public class MessageMappingReportBuilderService implements MessageMappingReportBuilderServiceFacade {

    private static final byte[] ZIP_SIGNATURE = {'P', 'K', 3, 4};

    private final DiffUtilsComparisonService diffUtilsComparisonService;

    @Override
    public MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiObject(BuildComparisonReportOfOldAndNewMessageMappingsRequest request, String organizationId) {
        StringBuilder report = new StringBuilder();
        for (PairOfMessageMappings pair : request.getPairsOfMessageMappings()) {
            // Named after the new mapping, or after the old one when the mapping was removed.
            String name = displayName(pair.getNewMessageMapping() != null ? pair.getNewMessageMapping() : pair.getOldMessageMapping(), request.isDoRemoveIFlowNameFromReport());
            String diff = diff(pair.getOldMessageMappingPayload(), pair.getNewMessageMappingPayload());
            // Order matters: a missing old mapping means added and a missing new one means
            // removed, before the diff is looked at; both present with an empty diff reads
            // "unchanged".
            String state = pair.getOldMessageMapping() == null ? "added" : pair.getNewMessageMapping() == null ? "removed" : diff.isEmpty() ? "unchanged" : "changed";
            report.append(String.format("Message mapping %s: %s%n", name, state)).append(diff).append(System.lineSeparator());
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.writeBytes(report.toString().getBytes(StandardCharsets.UTF_8));
        // Pipes are stripped from both ends of the requested name and a blank or null name falls
        // back, so "|Orders|" gives "Orders message mappings diff.txt".
        String fileName = String.format("%s message mappings diff.txt", StringUtils.defaultIfBlank(StringUtils.strip(request.getFileName(), "|"), "Message mappings"));
        return MutablePair.of(fileName, content);
    }

    private String diff(byte[] oldPayload, byte[] newPayload) {
        // One zip side is enough for both to be diffed as archives.
        if (isZip(oldPayload) || isZip(newPayload)) {
            return diffUtilsComparisonService.buildUnifiedDiffBetweenTwoZipArchives(oldPayload, newPayload);
        }
        String oldText = oldPayload == null ? "" : DiffUtilsComparisonService.asText(oldPayload);
        String newText = newPayload == null ? "" : DiffUtilsComparisonService.asText(newPayload);
        // A null here can come only from asText, so a payload that isn't text is compared byte for
        // byte.
        if (oldText == null || newText == null) {
            return Arrays.equals(oldPayload, newPayload) ? "" : String.format("Binary content differs%n");
        }
        return diffUtilsComparisonService.buildUnifiedDiff("old", "new", oldText, newText);
    }

    private static boolean isZip(byte[] payload) {
        // Needs more than four bytes, so a payload of exactly the four signature bytes is not
        // treated as a zip.
        return payload != null && payload.length > 4 && Arrays.equals(Arrays.copyOf(payload, 4), ZIP_SIGNATURE);
    }

    private static String displayName(TrackedObject messageMapping, boolean doRemoveIFlowName) {
        String name = messageMapping.getName();
        // Keeps the part after the last pipe: "flow|mapping" gives "mapping", and the prepended
        // pipe makes a name without one come back whole.
        return doRemoveIFlowName || !name.contains("|") ? StringUtils.substringAfterLast("|" + name, "|") : name;
    }
}
