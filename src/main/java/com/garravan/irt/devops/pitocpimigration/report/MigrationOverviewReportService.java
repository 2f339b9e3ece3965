/*
 * Builds a CSV report with one row per given integration object: title, type, sender component,
 * interface name and namespace, and the number of message groups found for it in one shared time
 * window. It resolves the period, checks that the agent belongs to the organization, then runs one
 * message lookup per object and writes all rows with CsvUtils.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.common.util.CsvUtils;
import com.garravan.irt.service.AgentSearchService;
import com.garravan.irt.service.MessageMonitorFilterService;
import com.garravan.irt.testing.polling.pi.PiMessageRootMessagesFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.stereotype.Service;

/**
 * A CSV overview of PI integration objects to migrate: each object with its sender and interface
 * and the count of its messages in the PI system's message monitor over the interval.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationOverviewReportService {

    /**
     * Passed to every message lookup; the report's count is the size of the list that lookup
     * returns.
     */
    private static final int MAX_ROOT_MESSAGES_TO_COUNT = 10000;

    private final AgentSearchService agentSearchService;
    private final PiMessageRootMessagesFinder piMessageRootMessagesFinder;

    /**
     * intervalType is a message monitor period (PAST_24_HOURS, PAST_WEEK, ...).
     */
    public byte[] generateReport(List<IntegrationObject> integrationObjects, String agentId, String intervalType, String organizationId) {
        // EnumUtils.getEnum returns null for a null or unmatched name, and the match is
        // case-sensitive, so "past_week" is refused.
        MessageMonitorFilterPeriod period = EnumUtils.getEnum(MessageMonitorFilterPeriod.class, intervalType);
        if (period == null) {
            throw new ApplicationException(String.format("Unknown interval type %s, expected one of %s", intervalType, Arrays.toString(MessageMonitorFilterPeriod.values())));
        }
        // Done before any lookup, so a wrong agent fails the whole report without partial work.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        // The window ends now and starts at the period's start computed from that same instant, so
        // every object is counted over identical bounds.
        Date dateTo = new Date();
        Date dateFrom = MessageMonitorFilterService.periodStart(period, dateTo);
        List<List<Object>> rows = new ArrayList<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            // Objects without PI data still get a row, with empty sender and interface cells.
            Optional<MessageHeaderID> header = Optional.ofNullable(integrationObject.getProIntegrationObjectData()).map(data -> data.getHeader());
            int messagesCount = piMessageRootMessagesFinder.lookupMessageGroups(
                integrationObject, agent, dateFrom, dateTo, MAX_ROOT_MESSAGES_TO_COUNT, false, new ProgressLogger.SimpleProgressLogger()
            ).size();
            // Cell order must match the header list below; the last header carries the period
            // name, such as "Messages PAST_WEEK".
            rows.add(Arrays.asList(integrationObject.getTitle(), integrationObject.getObjectType(),
                header.map(MessageHeaderID::getSenderComponentID).orElse(null), header.map(MessageHeaderID::getInterfaceName).orElse(null),
                header.map(MessageHeaderID::getInterfaceNamespace).orElse(null), messagesCount));
        }
        return CsvUtils.write(
            List.of("Object", "Object type", "Sender component", "Interface name", "Interface namespace", "Messages " + period.name()),
            rows
        );
    }
}
