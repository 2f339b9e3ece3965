package com.garravan.irt.service.testcase.entry;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Builds test cases out of recorded messages.
 */
@Slf4j
@Service
public class TestCaseCreationService {

    /**
     * Groups recorded messages by message group, in order of first appearance: per group the
     * inbound messages, and the outbound messages by outbound group (the group id when a message
     * has none). Outbound messages of an integration flow whose run step the object's recording
     * configuration leaves out are dropped. A maxGroupCount above 0 keeps only that many groups;
     * onlyGroupsWithOutboundMessages drops groups left without outbound messages.
     */
    public static Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupAndFilterMessages(
        List<Message> messages,
        int maxGroupCount,
        boolean onlyGroupsWithOutboundMessages,
        IntegrationObject agentObject
    ) {
        IntegrationObject.RecordingConfiguration recordingConfiguration = agentObject.getRecordingConfiguration();
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = new LinkedHashMap<>();

        for (Map.Entry<String, MutablePair<List<Message>, List<Message>>> group : Message.splitMessagesByGroup(messages).entrySet()) {
            if (maxGroupCount > 0 && groupedMessages.size() >= maxGroupCount) {
                break;
            }
            Map<String, List<Message>> outboundGroups = new LinkedHashMap<>();
            for (Message outboundMessage : group.getValue().getRight()) {
                if (agentObject.getPlatform() != Platform.PRO && !isRunStepRecorded(outboundMessage, recordingConfiguration)) {
                    continue;
                }
                String outboundGroupId = StringUtils.defaultIfEmpty(outboundMessage.getOutboundGroupId(), group.getKey());
                outboundGroups.computeIfAbsent(outboundGroupId, id -> new ArrayList<>()).add(outboundMessage);
            }
            if (onlyGroupsWithOutboundMessages && outboundGroups.isEmpty()) {
                continue;
            }
            groupedMessages.put(group.getKey(), new ImmutablePair<>(group.getValue().getLeft(), outboundGroups));
        }
        return groupedMessages;
    }

    private static boolean isRunStepRecorded(Message message, IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if (recordingConfiguration == null) {
            return true;
        }
        Set<String> runStepsFilter = recordingConfiguration.getRunStepsFilter();
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        String stepName = StringUtils.defaultIfEmpty(additionalData.getStepName(), additionalData.getModelStepId());
        boolean listed = runStepsFilter != null && stepName != null && runStepsFilter.contains(stepName);
        return RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(recordingConfiguration.getRunStepsSelectionStrategy()) ? listed : !listed;
    }
}
