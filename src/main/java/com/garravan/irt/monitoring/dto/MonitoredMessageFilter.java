/*
 * Describes a paged, sortable search over monitored messages whose sortable columns differ between
 * the PRO and CPI platforms. The constructors pass organization and paging values to the parent
 * and store the raw text filters. wrapParams then rewrites those filters in place and derives
 * postProcessingStatuses. eraseRedundantSortsAndAddDefaultSortsIfNecessary trims the inherited
 * sortEntities to the columns that platform allows. Both methods change this object, so fields
 * read after them hold the rewritten values, not what the caller passed.
 */
package com.garravan.irt.monitoring.dto;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.filter.AbstractFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.PostProcessingStatus;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@ToString(callSuper = true)
@Getter
@Setter
@Slf4j
public class MonitoredMessageFilter extends AbstractFilter {

    /**
     * Columns a PRO sort may name; eraseRedundantSortsAndAddDefaultSortsIfNecessary drops any
     * other. Arrays.asList gives a fixed-size list, and this code only reads it.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM = Arrays.asList(
        "REGISTRATION_DATE", "POST_PROCESSING_STATUS", "START_TIME", "END_TIME", "INTEGRATION_OBJECT_TITLE", "SCENARIO_ID", "STATUS", "SENDER_PARTY",
        "SENDER_COMPONENT", "INTERFACE_NAME", "INTERFACE_NAMESPACE", "RECEIVER_PARTY", "RECEIVER_COMPONENT", "MESSAGE_ID"
    );

    /**
     * Columns a CPI sort may name. REGISTRATION_DATE, POST_PROCESSING_STATUS,
     * INTEGRATION_OBJECT_TITLE, STATUS and MESSAGE_ID are shared with the PRO list, while names
     * such as SCENARIO_ID are PRO-only and CUSTOM_STATUS is CPI-only.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM = Arrays.asList(
        "REGISTRATION_DATE",
        "POST_PROCESSING_STATUS",
        "INTEGRATION_OBJECT_TITLE",
        "STATUS",
        "CUSTOM_STATUS",
        "MESSAGE_ID",
        "LOG_LEVEL",
        "LOG_START",
        "LOG_END",
        "APPLICATION_MESSAGE_ID",
        "APPLICATION_MESSAGE_TYPE",
        "SENDER",
        "RECEIVER",
        "CUSTOM_HEADERS"
    );

    /**
     * Raw post-processing status text. It is never rewritten; wrapParams only reads it to fill
     * postProcessingStatuses.
     */
    private String postProcessingStatusStr;
    private String integrationObjectTitle;
    private String scenarioId;
    private String status;
    private String customStatus;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;
    private String messageId;
    private String logLevel;
    private String applicationMessageId;
    private String applicationMessageType;
    private String sender;
    private String receiver;
    private String customHeaders;

    private String agentId;

    private Date fromDate;
    private Date toDate;

    /**
     * Neither constructor sets this, so it stays null until wrapParams runs.
     */
    private List<PostProcessingStatus> postProcessingStatuses;

    public MonitoredMessageFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Stores every filter exactly as given, so the text fields hold caller input until wrapParams
     * runs.
     */
    public MonitoredMessageFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String postProcessingStatusStr,
        String integrationObjectTitle,
        String scenarioId,
        String status,
        String customStatus,
        String senderParty,
        String senderComponent,
        String interfaceName,
        String interfaceNamespace,
        String receiverParty,
        String receiverComponent,
        String messageId,
        String logLevel,
        String applicationMessageId,
        String applicationMessageType,
        String sender,
        String receiver,
        String customHeaders,
        String agentId,
        Date fromDate,
        Date toDate
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.postProcessingStatusStr = postProcessingStatusStr;
        this.integrationObjectTitle = integrationObjectTitle;
        this.scenarioId = scenarioId;
        this.status = status;
        this.customStatus = customStatus;
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
        this.messageId = messageId;
        this.logLevel = logLevel;
        this.applicationMessageId = applicationMessageId;
        this.applicationMessageType = applicationMessageType;
        this.sender = sender;
        this.receiver = receiver;
        this.customHeaders = customHeaders;
        this.agentId = agentId;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Replaces each text filter with the result of the inherited
     * wrapParamForLikeStatementIfNeedsWithIgnoringNull; agentId, fromDate and toDate are left
     * untouched.
     */
    public void wrapParams() {
        // Derived from the text field, which keeps its original value.
        postProcessingStatuses = PostProcessingStatus.convertFromPartOfName(postProcessingStatusStr);
        integrationObjectTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(integrationObjectTitle);
        scenarioId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(scenarioId);
        status = wrapParamForLikeStatementIfNeedsWithIgnoringNull(status);
        customStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(customStatus);
        senderParty = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderParty);
        senderComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderComponent);
        interfaceName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(interfaceName);
        interfaceNamespace = wrapParamForLikeStatementIfNeedsWithIgnoringNull(interfaceNamespace);
        receiverParty = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverParty);
        receiverComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverComponent);
        messageId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(messageId);
        logLevel = wrapParamForLikeStatementIfNeedsWithIgnoringNull(logLevel);
        applicationMessageId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(applicationMessageId);
        applicationMessageType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(applicationMessageType);
        sender = wrapParamForLikeStatementIfNeedsWithIgnoringNull(sender);
        receiver = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiver);
        customHeaders = wrapParamForLikeStatementIfNeedsWithIgnoringNull(customHeaders);
    }

    /**
     * CollectionUtils.collate merges the two lists by natural String ordering and keeps
     * duplicates. Names found in both lists, such as STATUS, therefore appear twice, giving 28
     * entries from 14 plus 14.
     */
    public List<String> getPossibleColumnNames() {
        return CollectionUtils.collate(POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM, POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM);
    }

    /**
     * Example: for PRO with sorts [CUSTOM_STATUS ASC, STATUS DESC], CUSTOM_STATUS is not in the
     * PRO list and is dropped while STATUS is kept. No REGISTRATION_DATE sort was given, so the
     * result is [STATUS DESC, REGISTRATION_DATE DESC]. An empty sort list ends as just
     * [REGISTRATION_DATE DESC].
     */
    public void eraseRedundantSortsAndAddDefaultSortsIfNecessary(Platform platform) {
        // Built from the unfiltered sortEntities and used only for the REGISTRATION_DATE check.
        // That column is allowed on both platforms, so a requested REGISTRATION_DATE sort also
        // survives filtering and the default is not added a second time.
        Map<String, SortEntity> filteredSortEntitiesMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);

        List<SortEntity> filteredSortEntities;
        if (Platform.PRO.equals(platform)) {
            filteredSortEntities = filterSortEntities(POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM);
        } else if (Platform.CPI.equals(platform)) {
            filteredSortEntities = filterSortEntities(POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM);
        } else {
            // A null platform also reaches this branch, because equals on the constants returns
            // false, and the message then ends in "null".
            throw new ApplicationDaoException("Unexpected Agent Platform type: " + platform);
        }

        if (!filteredSortEntitiesMap.containsKey("REGISTRATION_DATE")) {
            // Appended after the surviving requested sorts, in descending order.
            filteredSortEntities.add(new SortEntity("REGISTRATION_DATE", SortEntity.SortDirection.DESC));
        }
        // Replaces the inherited list with the newly built one, so the list previously held in
        // sortEntities is not modified.
        this.sortEntities = filteredSortEntities;
    }

    /**
     * Keeps the order and any duplicates of the current sortEntities. An entry stays only when its
     * column name exactly equals, case-sensitively, a name in the given list; a null column name
     * never matches.
     */
    private List<SortEntity> filterSortEntities(List<String> possibleColumnNamesForProSystem) {
        List<SortEntity> filteredSortEntities = new ArrayList<>();
        for (SortEntity sortEntity : sortEntities) {
            if (possibleColumnNamesForProSystem.contains(sortEntity.getColumnName())) {
                filteredSortEntities.add(sortEntity);
            }
        }
        return filteredSortEntities;
    }

}
