/*
 * Finds root message entries (AFDs) for an integration object through the adapter message monitor
 * client and wraps each one as a MessageGroupLookupResult, flagging any whose status is not
 * "success" as invalid. The public entry points validate input and hand off to a dispatcher that
 * picks a search strategy from the object's scenario processing type, its EDI splitter setting and
 * whether it belongs to a bridge scenario. Each strategy calls the paging loop in lookupAfds with
 * a search direction, a choice of root filtering, an extra predicate and an id extractor. The loop
 * queries time windows from dateTo backwards until the requested count is reached or the client
 * reports no further page, and drops testing-tool messages, test-prefixed ids, non-root children
 * and ids that MessageEntriesCache already holds. A MutableInt passed through every call counts
 * the entries dropped as already processed, and a ProgressLogger gathers a readable trace of each
 * step.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.dto.response.LookupMessageGroupsResponse;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.common.util.FormatUtils;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.testing.polling.MessageEntriesCache;
import com.garravan.irt.testing.polling.pi.dto.MessageGroupLookupResult;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ProIcoOptionsResolver;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

/**
 * Spring service whose three final collaborators are injected through the Lombok-generated
 * constructor. Per-call state such as the skipped-entry counter and the progress logger travels as
 * method parameters, so concurrent calls share only the collaborators.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class PiMessageRootMessagesFinder {

    /**
     * Progress line written just before the second attempt without a scenario id. Because it is
     * public, other code can look for it in the collected progress logs.
     */
    public static final String TRY_TO_POLL_MESSAGES_WITHOUT_SCENARIO_ID_MESSAGE = "Try to poll messages without scenario id";

    /**
     * Message, parent or reference ids starting with this prefix are excluded by the two
     * AdditionalFilter factories at the end of the class.
     */
    private static final String GARRAVAN_TEST_MESSAGE_ID_PREFIX = "f10af";

    /**
     * FastDateFormat is thread-safe, so one static instance can serve concurrent calls. Only
     * formatDate uses it, and its millisecond precision keeps one-millisecond paging steps visible
     * in the progress logs.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Used only by the public request method, to load the integration object by id within the
     * organization.
     */
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    /**
     * Runs the time-windowed list queries that drive paging, and the fetches of entries by id used
     * for reference ids and parents.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    /**
     * Answers, for each candidate's id, whether that root was already processed. Candidates it
     * reports are dropped and counted.
     */
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Entry point for a request that knows only ids. It validates the ids and dateFrom, loads the
     * integration object, runs the lookup with the object's own agent, and packs the groups, the
     * number of entries skipped as already processed and the progress trace into one response.
     * dateTo is not validated and is passed through as given.
     */
    public LookupMessageGroupsResponse lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(
        String integrationObjectId,
        String organizationId,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean debugMode
    ) {

        log.debug(
            "lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount: integrationObjectId: {}, organizationId: {}, dateFrom: {}, dateTo: {}, maxRootMessagesToFetch: {}, debugMode: {}",
            integrationObjectId,
            organizationId,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            debugMode
        );
        boolean batchMode = false;
        // The require calls register failures, and throwIfAtLeastOneErrorRegistered raises them as
        // an IllegalArgumentException whose message starts with the given prefix.
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, true, "Couldn't lookup message groups: ");
        requestValidator.requireObjectIsNotNull(integrationObjectId, "integration object id must be defined");
        requestValidator.requireObjectIsNotNull(dateFrom, "dateFrom must be defined");
        requestValidator.throwIfAtLeastOneErrorRegistered();
        IntegrationObject integrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
            integrationObjectId,
            organizationId,
            true,
            false,
            false
        );
        requestValidator.requireObjectIsNotNull(integrationObject, String.format("Integration object wasn't found by id %s", integrationObjectId));
        // One counter for the whole request. It is passed by reference through every nested
        // lookup, so all paging rounds, all strategies and both scenario-id attempts add to the
        // same total.
        MutableInt alreadyProcessedMessagesCount = new MutableInt(0);
        // Its collected lines go back to the caller in the response.
        ProgressLogger.SimpleProgressLogger progressLogger = new ProgressLogger.SimpleProgressLogger();
        List<MessageGroupLookupResult> messageGroupLookupResults = lookupMessageGroups(
            alreadyProcessedMessagesCount,
            integrationObject,
            integrationObject.getAgent(),
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            debugMode,
            progressLogger
        );
        return new LookupMessageGroupsResponse(messageGroupLookupResults, alreadyProcessedMessagesCount.getValue(), progressLogger.getProgressLogs());
    }

    /**
     * Overload for callers that bring their own agent and progress logger and do not need the
     * skipped count. It passes a fresh counter that is discarded afterwards, so only the groups
     * reach the caller.
     */
    public List<MessageGroupLookupResult> lookupMessageGroups(
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        return lookupMessageGroups(
            new MutableInt(0),
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            debugMode,
            progressLogger
        );
    }

    /**
     * Runs the whole search with the scenario id first. Only if that finds nothing and the agent's
     * settings allow it does it run the whole search a second time with skipScenarioId set. The
     * counter is not reset between the attempts, so its total covers both.
     */
    private List<MessageGroupLookupResult> lookupMessageGroups(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        List<MessageGroupLookupResult> messageGroupLookupResults = lookupMessageGroups(
            alreadyProcessedMessagesCount,
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            false,
            debugMode,
            progressLogger
        );
        // CollectionUtils.isEmpty treats a null list the same as an empty one.
        if (CollectionUtils.isEmpty(messageGroupLookupResults) && agent.getDeserializedAdditionalData().isTryToPollMessagesWithoutScenarioIdIfNoneAreFound()) {
            progressLogger.logProgress(TRY_TO_POLL_MESSAGES_WITHOUT_SCENARIO_ID_MESSAGE);
            messageGroupLookupResults = lookupMessageGroups(
                alreadyProcessedMessagesCount,
                integrationObject,
                agent,
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                true,
                debugMode,
                progressLogger
            );
        }
        return messageGroupLookupResults;
    }

    /**
     * Logs the parameters, clamps dateFrom to the cache's left bound, and chooses a strategy.
     * EXACTLY_ONCE and EXACTLY_ONCE_IN_ORDER go to an async lookup, with or without the splitter.
     * BEST_EFFORT goes to the sync lookup, the two bridge types go to the bridge lookup, and
     * UNDEFINED combines strategies. Every strategy receives the same, possibly clamped, date
     * range and maximum.
     */
    private List<MessageGroupLookupResult> lookupMessageGroups(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {

        progressLogger.logProgress(
            String.format(
                "Started lookup of message groups for object %s on agent %s.\nDate range filter: from %s to %s. " +
                    "Max messages to fetch: %s. Skipping scenarioId: %s, Debug mode: %s",
                integrationObject.getTitle(),
                agent.getSystemId(),
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                skipScenarioId,
                debugMode
            )
        );
        // A search never starts earlier than the cache's left bound. For example, a dateFrom
        // before that bound is replaced by it and logged, so the window shrinks instead of the
        // call failing. The reassignment affects only this call and the strategies it calls.
        Date leftBoundDate = MessageEntriesCache.getLeftBoundDate();
        if (dateFrom.before(leftBoundDate)) {
            progressLogger.logProgress(String.format("DateFrom value %s will be changed to %s", dateFrom, leftBoundDate));
            dateFrom = leftBoundDate;
        }
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProcessingType scenarioProcessingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
        // The splitter option is read from the test configuration's run-on-sender-scenario flag. A
        // missing test configuration means no splitter.
        boolean isScenarioWithEdiSplitter = integrationObject.getTestConfiguration() != null
            && integrationObject.getTestConfiguration().isRunOnSenderScenario();
        progressLogger.logProgress(
            String.format(
                "%s: %s%s",
                integrationObject.getTitle(),
                scenarioProcessingType,
                (isScenarioWithEdiSplitter ? ", has EDI splitter option enabled" : StringUtils.EMPTY)
            )
        );

        switch (scenarioProcessingType) {
            case EXACTLY_ONCE:
            case EXACTLY_ONCE_IN_ORDER:
                if (isScenarioWithEdiSplitter) {
                    return lookupForAsyncWithSplitter(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        agent,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        skipScenarioId,
                        debugMode,
                        progressLogger
                    );
                } else {
                    return lookupForAsyncWithoutSplitter(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        agent,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        skipScenarioId,
                        debugMode,
                        progressLogger
                    );
                }
            case BEST_EFFORT:
                return lookupForSync(
                    alreadyProcessedMessagesCount,
                    integrationObject,
                    agent,
                    dateFrom,
                    dateTo,
                    maxRootMessagesToFetch,
                    skipScenarioId,
                    debugMode,
                    progressLogger
                );
            case ASYNC_SYNC_BRIDGE_EO:
            case ASYNC_SYNC_BRIDGE_EOIO:
                return lookupForAsyncSyncBridge(
                    alreadyProcessedMessagesCount,
                    integrationObject,
                    agent,
                    dateFrom,
                    dateTo,
                    maxRootMessagesToFetch,
                    skipScenarioId,
                    debugMode,
                    progressLogger
                );
            // Without a declared type, a bridge object uses only the bridge lookup. Any other
            // object runs the async lookup, with or without the splitter, and then the sync
            // lookup, and merges the two. The LinkedHashSet keeps async results first and drops
            // duplicates according to MessageGroupLookupResult's equals. Each lookup applies the
            // full maximum on its own, so with a maximum of 10 the merged list can hold up to 20
            // groups.
            case UNDEFINED:
                Set<MessageGroupLookupResult> messageGroupLookupResults = new LinkedHashSet<>();

                if (proIntegrationObjectData.isPartOfTheBridgeScenario()) {
                    messageGroupLookupResults.addAll(
                        lookupForAsyncSyncBridge(
                            alreadyProcessedMessagesCount,
                            integrationObject,
                            agent,
                            dateFrom,
                            dateTo,
                            maxRootMessagesToFetch,
                            skipScenarioId,
                            debugMode,
                            progressLogger
                        )
                    );
                } else {
                    if (isScenarioWithEdiSplitter) {
                        messageGroupLookupResults.addAll(
                            lookupForAsyncWithSplitter(
                                alreadyProcessedMessagesCount,
                                integrationObject,
                                agent,
                                dateFrom,
                                dateTo,
                                maxRootMessagesToFetch,
                                skipScenarioId,
                                debugMode,
                                progressLogger
                            )
                        );
                    } else {
                        messageGroupLookupResults.addAll(
                            lookupForAsyncWithoutSplitter(
                                alreadyProcessedMessagesCount,
                                integrationObject,
                                agent,
                                dateFrom,
                                dateTo,
                                maxRootMessagesToFetch,
                                skipScenarioId,
                                debugMode,
                                progressLogger
                            )
                        );
                    }

                    messageGroupLookupResults.addAll(
                        lookupForSync(
                            alreadyProcessedMessagesCount,
                            integrationObject,
                            agent,
                            dateFrom,
                            dateTo,
                            maxRootMessagesToFetch,
                            skipScenarioId,
                            debugMode,
                            progressLogger
                        )
                    );
                }
                // Copying the set into a list keeps the insertion order built above.
                return new ArrayList<>(messageGroupLookupResults);
            // Reached only by enum constants not listed above.
            default:
                throw new IllegalArgumentException("Unsupported scenario type: " + scenarioProcessingType);
        }
    }

    /**
     * Searches on the sender side by component and interface, keeps root entries only, drops
     * test-prefixed message and parent ids, and checks the cache by message id. Each remaining
     * entry becomes its own group root. If this finds nothing and the staging options match, the
     * search is repeated by sender party and component alone, dropping the interface filter.
     */
    private List<MessageGroupLookupResult> lookupForAsyncWithoutSplitter(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        progressLogger.logProgress("Processing lookup of messages for async scenario without EDI Splitter option");
        List<MessageGroupLookupResult> messageGroupLookupResults =
            lookupAfds(
                alreadyProcessedMessagesCount,
                integrationObject,
                agent,
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
                true,
                afdWhoseMessageIdAndParentIdIsNotTestMessage(),
                AdapterFrameworkIrtData::getMessageId,
                skipScenarioId,
                debugMode,
                progressLogger
            )
                .stream()
                .map(this::mapToMessageGroupLookupResults)
                .collect(Collectors.toList());
        // The staging options are resolved from the agent and the object, and only decide whether
        // the fallback search below runs.
        String stagingOptions = ProIcoOptionsResolver.resolveStagingOptions(agent, integrationObject.getProIntegrationObjectData());
        progressLogger.logProgress(String.format("Staging options: %s", stagingOptions));
        // The fallback runs when the options are null, contain "AM=3" or "VO=3", or contain
        // neither "BI=3" nor "MS=3". For example, "BI=3" alone skips the fallback, while "BI=3"
        // together with "AM=3" runs it.
        if (
            messageGroupLookupResults.isEmpty() &&
                (stagingOptions == null || stagingOptions.contains("AM=3") || stagingOptions.contains("VO=3") || (!stagingOptions.contains("BI=3") && !stagingOptions.contains("MS=3")))
        ) { // Fall back to a search by sender component only, depending on the staging options
            progressLogger.logProgress("Additional search by component on sender side");
            messageGroupLookupResults = lookupAfds(
                alreadyProcessedMessagesCount,
                integrationObject,
                agent,
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                AfdSearchDirection.COMPONENT_ON_SENDER_SIDE,
                true,
                afdWhoseMessageIdAndParentIdIsNotTestMessage(),
                AdapterFrameworkIrtData::getMessageId,
                skipScenarioId,
                debugMode,
                progressLogger
            )
                .stream()
                .map(this::mapToMessageGroupLookupResults)
                .collect(Collectors.toList());
        }
        return messageGroupLookupResults;
    }

    /**
     * The entries found on the sender side are not used as roots. Root filtering is off, entries
     * need a non-null reference id that is not test-prefixed, and the cache is checked by
     * reference id. The distinct reference ids are then fetched by id, and each fetched entry
     * becomes a group root. The maximum limits the candidate entries rather than the roots: ten
     * entries that share one reference id yield a single group.
     */
    private List<MessageGroupLookupResult> lookupForAsyncWithSplitter(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        progressLogger.logProgress("Processing lookup of messages for async scenario with EDI Splitter option");
        // This is used only for the fetch by id at the end; lookupAfds builds its own connection
        // properties from the agent.
        ConnectionProperties connectionProperties = agent.toConnectionProperties();

        List<String> rootAfdIds =
            lookupAfds(
                alreadyProcessedMessagesCount,
                integrationObject,
                agent,
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
                false,
                afdThatHasNotNullRefIdThatIsNotTestMessage(),
                AdapterFrameworkIrtData::getReferenceId,
                skipScenarioId,
                debugMode,
                progressLogger
            )
                .stream()
                .map(AdapterFrameworkIrtData::getReferenceId)
                .distinct()
                .collect(Collectors.toList());
        // The fetched entries are not checked against the cache or the test prefix again, and they
        // keep the order returned by the batched fetches.
        return fetchAfdByIds(connectionProperties, rootAfdIds)
            .stream()
            .map(this::mapToMessageGroupLookupResults)
            .collect(Collectors.toList());
    }

    /**
     * Searches on the receiver side, then turns the distinct reference ids of the matching entries
     * into roots by fetching them by id, as in the splitter case. If nothing is found and the
     * agent allows entries with wrong statuses for inbound messages, the method runs a second
     * search for each outbound processing of the object.
     */
    private List<MessageGroupLookupResult> lookupForSync(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        progressLogger.logProgress("Processing lookup of messages for sync scenario");

        List<String> rootAfdIds =
            lookupAfds(
                alreadyProcessedMessagesCount,
                integrationObject,
                agent,
                dateFrom,
                dateTo,
                maxRootMessagesToFetch,
                AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE,
                false,
                afdThatHasNotNullRefIdThatIsNotTestMessage(),
                AdapterFrameworkIrtData::getReferenceId,
                skipScenarioId,
                debugMode,
                progressLogger
            )
                .stream()
                .map(AdapterFrameworkIrtData::getReferenceId)
                .distinct()
                .collect(Collectors.toList());
        List<MessageGroupLookupResult> messageGroupLookupResults = fetchAfdByIds(agent.toConnectionProperties(), rootAfdIds)
            .stream()
            .map(this::mapToMessageGroupLookupResults)
            .collect(Collectors.toList());

        // Only an empty first result triggers the outbound processing search, and only when the
        // agent setting is on.
        if (messageGroupLookupResults.isEmpty() && agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()) {
            progressLogger.logProgress("Additional search by the outbound processing metadata");
            List<OutboundProcessing> outboundProcessingList = integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getOutboundProcessingList();
            // Starts a new id list, so ids from the empty first pass cannot mix with the ids
            // gathered below.
            rootAfdIds = new ArrayList<>();

            // Each outbound processing runs its own paged search with the full maximum, with root
            // filtering on and message ids checked against the cache. distinct applies within one
            // processing only, so with three processings and a maximum of 5, up to 15 ids can be
            // gathered, repeats across processings included. An empty list gathers no ids, and the
            // fetch below then makes no remote call.
            for (OutboundProcessing outboundProcessing : outboundProcessingList) {
                rootAfdIds.addAll(
                    lookupAfds(
                        alreadyProcessedMessagesCount,
                        integrationObject,
                        outboundProcessing,
                        agent,
                        dateFrom,
                        dateTo,
                        maxRootMessagesToFetch,
                        AfdSearchDirection.OUTBOUND_PROCESSING_ON_RECEIVER_SIDE,
                        true,
                        afdWhoseMessageIdAndParentIdIsNotTestMessage(),
                        AdapterFrameworkIrtData::getMessageId,
                        skipScenarioId,
                        debugMode,
                        progressLogger
                    )
                        .stream()
                        .map(AdapterFrameworkIrtData::getMessageId)
                        .distinct()
                        .collect(Collectors.toList())
                );
            }
            // The entries found are fetched again by their message ids in batches of 500 before
            // being wrapped as groups.
            messageGroupLookupResults = fetchAfdByIds(agent.toConnectionProperties(), rootAfdIds)
                .stream()
                .map(this::mapToMessageGroupLookupResults)
                .collect(Collectors.toList());
        }
        return messageGroupLookupResults;
    }

    /**
     * Uses the same sender-side search by component and interface as the first pass of the async
     * lookup without splitter, with root filtering, the message and parent id test filter and a
     * cache check by message id. There is no fallback search afterwards.
     */
    private List<MessageGroupLookupResult> lookupForAsyncSyncBridge(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        progressLogger.logProgress("Processing lookup of messages for async-sync bridge scenario");
        return lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            AfdSearchDirection.COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
            true,
            afdWhoseMessageIdAndParentIdIsNotTestMessage(),
            AdapterFrameworkIrtData::getMessageId,
            skipScenarioId,
            debugMode,
            progressLogger
        )
            .stream()
            .map(this::mapToMessageGroupLookupResults)
            .collect(Collectors.toList());
    }

    /**
     * Overload for every direction except the outbound processing search. Passing null for the
     * outbound processing is harmless here, because only that direction reads it, and it logs and
     * stops when the value is null.
     */
    private Set<AdapterFrameworkIrtData> lookupAfds(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        AfdSearchDirection afdSearchDirection,
        boolean filterNonRootAfds,
        AdditionalFilter additionalFilter,
        Function<AdapterFrameworkIrtData, String> idFetcher,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        return lookupAfds(
            alreadyProcessedMessagesCount,
            integrationObject,
            null,
            agent,
            dateFrom,
            dateTo,
            maxRootMessagesToFetch,
            afdSearchDirection,
            filterNonRootAfds,
            additionalFilter,
            idFetcher,
            skipScenarioId,
            debugMode,
            progressLogger
        );
    }

    /**
     * Paging loop shared by all strategies. Each round queries the window from dateFrom to
     * currentDateTo; the client fills a fresh list and returns the upper bound for the next round.
     * The round's entries are converted, sorted newest first, filtered step by step, and added to
     * an insertion-ordered set. Only entries dropped by the cache check increase the counter. The
     * loop ends when the client returns no next bound, or when a positive maximum is reached, and
     * the set is then trimmed to that maximum.
     */
    private Set<AdapterFrameworkIrtData> lookupAfds(
        MutableInt alreadyProcessedMessagesCount,
        IntegrationObject integrationObject,
        OutboundProcessing outboundProcessing,
        Agent agent,
        Date dateFrom,
        Date dateTo,
        int maxRootMessagesToFetch,
        AfdSearchDirection afdSearchDirection,
        boolean filterNonRootAfds,
        AdditionalFilter additionalFilter,
        Function<AdapterFrameworkIrtData, String> idFetcher,
        boolean skipScenarioId,
        boolean debugMode,
        ProgressLogger progressLogger
    ) {
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        // The retrieval way, resolved from the agent and the object, decides below whether
        // testing-tool messages are filtered out.
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);

        ProIntegrationObjectData piObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        MessageHeaderID messageHeaderID = piObjectData.getHeader();
        // When the scenario id is skipped, null is passed to the client in place of the object's
        // scenario id.
        String scenarioId = skipScenarioId ? null : piObjectData.getScenarioId();

        Set<AdapterFrameworkIrtData> finalLookupResult = new LinkedHashSet<>();

        // Starts at the caller's dateTo and is moved to the bound returned by the client after
        // each round. The do-while runs the first query even when dateTo is null.
        Date currentDateTo = dateTo;

        do {
            // A fresh list each round, so the Found count in each query log and each filtering
            // step cover only this page.
            List<AdapterFrameworkData> lookupResult = new ArrayList<>();
            // Stays null when the outbound processing case has no processing to search, so the
            // loop ends after this round.
            Date nextDateTo = null;

            switch (afdSearchDirection) {
                case COMPONENT_AND_INTERFACE_ON_SENDER_SIDE:
                    nextDateTo = lookupAfdsByComponentAndInterfaceOnSenderSide(
                        lookupResult,
                        messageHeaderID,
                        scenarioId,
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogger
                    );
                    break;
                case COMPONENT_ON_SENDER_SIDE:
                    nextDateTo = lookupAfdsByComponentOnSenderSide(
                        lookupResult,
                        messageHeaderID,
                        scenarioId,
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogger
                    );
                    break;
                case COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE:
                    nextDateTo = lookupAfdsByComponentAndInterfaceOnReceiverSide(
                        lookupResult,
                        messageHeaderID,
                        scenarioId,
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogger
                    );
                    break;
                case OUTBOUND_PROCESSING_ON_RECEIVER_SIDE:
                    // With no processing there is no query, so the empty list flows through the
                    // filters and nextDateTo stays null.
                    if (outboundProcessing == null) {
                        progressLogger.logProgress("Search by the outbound processing is not possible because outboundProcessing is null");
                        break;
                    }
                    nextDateTo = lookupAfdsByOutboundProcessing(
                        lookupResult,
                        outboundProcessing,
                        scenarioId,
                        connectionProperties,
                        dateFrom,
                        currentDateTo,
                        progressLogger
                    );
                    break;
            }

            // Converts the raw client entries and orders them by start time, newest first, with
            // entries lacking a start time placed ahead of all others. Later filters keep this
            // order.
            List<AdapterFrameworkIrtData> filteredLookupResult = lookupResult
                .stream()
                .map(AdapterFrameworkIrtData::buildFromAdapterFrameworkData)
                .sorted(Comparator.comparing(AdapterFrameworkIrtData::getStartTime, Comparator.nullsFirst(Comparator.reverseOrder())))
                .toList();
            // Logged before any filtering. traceAfds prints at most 20 rows, so a large page
            // appears truncated in the trace.
            progressLogger.logProgress("Fetched root message candidates (before filtering):\n" + traceAfds(filteredLookupResult));

            if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent() && !piObjectData.getDeserializedAdditionalData().isTestSeparately() && !isRecordBiCaptionForInboundMessagesForcibly(integrationObject)) { // Messages sent by SAP Testing Tool are not captured by agent - that's why we need to filter it
                // The skipped ids serve only the count in the log below. These drops do not add to
                // the already-processed counter.
                List<String> skippedMessageIds = new ArrayList<>();
                filteredLookupResult = filteredLookupResult.stream()
                    .filter(adapterFrameworkIrtData -> {
                        boolean sentFromSapTestingTool = isSentFromSapTestingTool(adapterFrameworkIrtData);
                        if (sentFromSapTestingTool) {
                            skippedMessageIds.add(adapterFrameworkIrtData.getMessageId());
                        }
                        return !sentFromSapTestingTool;
                    })
                    .collect(Collectors.toList());
                if (!skippedMessageIds.isEmpty()) {
                    progressLogger.logProgress(
                        String.format(
                            "%d message entries were skipped because they were sent by SAP Testing Tool and %s strategy is used.%n" +
                                "Messages sent by SAP Testing tool don't trigger sender channel so that capturing by chosen strategy is not possible.%n" +
                                "Count of root message candidates after SAP Testing Tool filtering: %d",
                            skippedMessageIds.size(),
                            proMessagesRetrievingWay,
                            filteredLookupResult.size()
                        )
                    );
                }
            }

            // Applies the strategy's predicate, which excludes test-prefixed ids, and logs its
            // name with the remaining count.
            filteredLookupResult = filteredLookupResult.stream().filter(additionalFilter.getFilter()).collect(Collectors.toList());
            progressLogger.logProgress(String.format("After filtering %s: %d message entries", additionalFilter.getName(), filteredLookupResult.size()));

            // May call the monitor to fetch parents and may add them, so the count can go up as
            // well as down.
            if (filterNonRootAfds) {
                filteredLookupResult = filterNonRootAfdsAndAddRootAfdsIfNecessary(filteredLookupResult, connectionProperties, piObjectData);
                progressLogger.logProgress(String.format("After filtering non root AFDs and adding root AFDs if necessary: %d message entries", filteredLookupResult.size()));
            }

            // The counter grows by the size difference around the cache filter alone. For example,
            // 12 entries before and 9 after add 3. Drops by the testing-tool filter, the predicate
            // or root filtering are not counted.
            int filteredLookupResultSize = filteredLookupResult.size();
            filteredLookupResult = filterAlreadyProcessedMessages(filteredLookupResult, idFetcher, debugMode);
            progressLogger.logProgress(String.format("After filtering of already processed messages: %d message entries", filteredLookupResult.size()));
            int alreadyProcessedMessagesSize = filteredLookupResultSize - filteredLookupResult.size();

            alreadyProcessedMessagesCount.setValue(alreadyProcessedMessagesCount.getValue() + alreadyProcessedMessagesSize);
            // The set keeps first-seen order across rounds. An entry returned again in a later
            // round is kept once, as decided by AdapterFrameworkIrtData's equals and hashCode.
            finalLookupResult.addAll(filteredLookupResult);

            // A returned bound equal to the current one would repeat the same query each round.
            // Stepping it back one millisecond forces progress: a bound of 12:00:00.500 returned
            // twice makes the next round query up to 12:00:00.499. The loop continues while a
            // bound exists and either the maximum is below 1, meaning no limit, or fewer entries
            // than the maximum have been collected. Because a whole page is added at once, the set
            // can exceed the maximum.
            if (nextDateTo != null && nextDateTo.equals(currentDateTo)) {
                log.warn(
                    "dateTo parameter has the same value ({}) in two iterations. We need to subtract 1 millisecond, otherwise there will be an infinite loop. integrationObject = {}, afdSearchDirection = {}",
                    nextDateTo,
                    integrationObject,
                    afdSearchDirection
                );
                currentDateTo = DateUtils.addMilliseconds(nextDateTo, -1);
            } else {
                currentDateTo = nextDateTo;
            }
        } while (currentDateTo != null && (maxRootMessagesToFetch < 1 || finalLookupResult.size() < maxRootMessagesToFetch));

        // Trims to the first maximum entries in insertion order, which means earlier rounds first
        // and, within a round, newest first.
        finalLookupResult = truncateResult(finalLookupResult, maxRootMessagesToFetch);
        progressLogger.logProgress(String.format("Final result after filtering according to the requested number of messages: %d message entries", finalLookupResult.size()));
        return finalLookupResult;
    }

    /**
     * Builds a CSV table from a header row and at most 20 entry rows using FormatUtils. A "..."
     * line is appended when more than 20 entries were passed, so the log stays short for large
     * pages.
     */
    private String traceAfds(List<AdapterFrameworkIrtData> afds) {
        List<String[]> data = new ArrayList<>();
        data.add(new String[]{"Message Id", "Parent Id", "Ref to Message Id", "Status", "Start Time", "Scenario Id",
            "Sender Party", "Sender Component", "Sender Interface Name", "Sender Interface Namespace",
            "Receiver Party", "Receiver Component", "Receiver Interface Name", "Receiver Interface Namespace"});
        data.addAll(
            afds.stream()
                .limit(20)
                .map(afd -> new String[]{
                    afd.getMessageId(),
                    afd.getParentId(),
                    afd.getReferenceId(),
                    afd.getStatus(),
                    ProgressLogger.DATE_FORMAT_FOR_TRACES.format(afd.getStartTime()),
                    afd.getScenarioIdentifier(),
                    afd.getSenderParty(),
                    afd.getSenderName(),
                    afd.getSenderInterfaceName(),
                    afd.getSenderInterfaceNamespace(),
                    afd.getReceiverParty(),
                    afd.getReceiverName(),
                    afd.getReceiverInterfaceName(),
                    afd.getReceiverInterfaceNamespace()
                })
                .toList()
        );
        String result = FormatUtils.formatCSVTable(data);
        if (afds.size() > 20) {
            result += "\n...";
        }
        return result;
    }

    /**
     * Fetches entries by id in batches of at most 500 and appends each batch's results in order.
     * No ids means zero iterations and no remote call.
     */
    private List<AdapterFrameworkIrtData> fetchAfdByIds(ConnectionProperties connectionProperties, List<String> rootAfdIds) {
        List<AdapterFrameworkIrtData> result = new ArrayList<>();
        int maxMessagesInRequest = 500;
        int numberOfParams = rootAfdIds.size();
        // Ceiling division. 1000 ids give exactly 2 batches, and 1201 ids give 2 plus 1, that is 3
        // batches.
        int numberOfIterations = numberOfParams % maxMessagesInRequest == 0 ? numberOfParams / maxMessagesInRequest : (numberOfParams / maxMessagesInRequest) + 1;
        for (int i = 0; i < numberOfIterations; i++) {
            int fromIndex = i * maxMessagesInRequest;
            int toIndex = i * maxMessagesInRequest + maxMessagesInRequest - 1;//toIndex is inclusive index, so we need to subtract 1
            // Clamps the last batch. For 1201 ids, the third batch has fromIndex 1000 and toIndex
            // 1499, which is clamped to 1200 and then becomes 1201 as the exclusive bound.
            if (toIndex > numberOfParams - 1) {
                toIndex = numberOfParams - 1;
            }
            toIndex = toIndex + 1; //toIndex now is the index after last item to fetch
            List<String> paramsSublist = rootAfdIds.subList(fromIndex, toIndex);

            result.addAll(
                AdapterFrameworkDataUtils.getAfdListFromLookupResult(
                    adapterMessageMonitorClient.getMessagesByIDs(
                        connectionProperties,
                        paramsSublist
                    )
                )
            );
        }
        return result;
    }

    /**
     * The header's interface name and namespace and its sender party and component fill the
     * sender-side slots of getMessageList, and the scenario id is passed along. The client adds
     * matches to lookupResult in place and returns the date that lookupAfds uses as the next upper
     * bound, or null when there is no further page. The log is written after the call, so its
     * Found count is this page's size.
     */
    private Date lookupAfdsByComponentAndInterfaceOnSenderSide(
        List<AdapterFrameworkData> lookupResult,
        MessageHeaderID messageHeaderID,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        ProgressLogger progressLogger
    ) {
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            null,
            null,
            null,
            null,
            null,
            null,
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogger.logProgress(
            String.format(
                "Search AFDs by sender component and interface on sender side: %n" +
                    "\tdateFrom: %s, %n" +
                    "\tdateTo: %s, %n" +
                    "\tname: %s, %n" +
                    "\tnamespace: %s, %n" +
                    "\tsenderParty: %s, %n" +
                    "\tsenderComponent: %s, %n" +
                    "\tscenarioId: %s. %n" +
                    "Found: %d entries",
                formatDate(dateFrom),
                formatDate(dateTo),
                messageHeaderID.getInterfaceName(),
                messageHeaderID.getInterfaceNamespace(),
                messageHeaderID.getSenderPartyID(),
                messageHeaderID.getSenderComponentID(),
                scenarioId,
                lookupResult.size()
            )
        );
        return paginationDate;
    }

    /**
     * The header's sender party and component, interface name and namespace fill the receiver-side
     * slots of getMessageList, and the sender-side slots stay null. As with the other searches,
     * matches go into lookupResult and the returned date drives paging.
     */
    private Date lookupAfdsByComponentAndInterfaceOnReceiverSide(
        List<AdapterFrameworkData> lookupResult,
        MessageHeaderID messageHeaderID,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        ProgressLogger progressLogger
    ) {
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            null,
            null,
            null,
            null,
            null,
            null,
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogger.logProgress(
            String.format(
                "Search AFDs by sender component and interface on receiver side: %n" +
                    "\tdateFrom: %s, %n" +
                    "\tdateTo: %s, %n" +
                    "\treceiverParty: %s, %n" +
                    "\treceiverComponent: %s, %n" +
                    "\treceiverInterfaceName: %s, %n" +
                    "\treceiverInterfaceNamespace: %s, %n" +
                    "\tscenarioId: %s. %n" +
                    "Found: %d entries",
                formatDate(dateFrom),
                formatDate(dateTo),
                messageHeaderID.getSenderPartyID(),
                messageHeaderID.getSenderComponentID(),
                messageHeaderID.getInterfaceName(),
                messageHeaderID.getInterfaceNamespace(),
                scenarioId,
                lookupResult.size()
            )
        );
        return paginationDate;
    }

    /**
     * Only the header's sender party and component are set, so every interface of that sender
     * matches. This wider search is the async fallback. The interface values appear only in the
     * log text.
     */
    private Date lookupAfdsByComponentOnSenderSide(
        List<AdapterFrameworkData> lookupResult,
        MessageHeaderID messageHeaderID,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        ProgressLogger progressLogger
    ) {
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            null,
            null,
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            null,
            null,
            null,
            null,
            null,
            null,
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogger.logProgress(
            String.format(
                "Search AFDs by sender component on sender side: %n" +
                    "\tdateFrom: %s, %n" +
                    "\tdateTo: %s, %n" +
                    "\tsenderParty: %s, %n" +
                    "\tsenderComponent: %s, %n" +
                    "\treceiverInterfaceName: %s, %n" +
                    "\treceiverInterfaceNamespace: %s, %n" +
                    "\tscenarioId: %s.%n" +
                    "Found: %d entries",
                formatDate(dateFrom),
                formatDate(dateTo),
                messageHeaderID.getSenderPartyID(),
                messageHeaderID.getSenderComponentID(),
                messageHeaderID.getInterfaceName(),
                messageHeaderID.getInterfaceNamespace(),
                scenarioId,
                lookupResult.size()
            )
        );
        return paginationDate;
    }

    /**
     * Reads the receiver party and component from the processing's receiver and the interface from
     * its receiver interface, and expects both objects to be present. The values go into the
     * receiver-side slots of getMessageList, the other filter slots stay null, and the scenario id
     * is passed along.
     */
    private Date lookupAfdsByOutboundProcessing(
        List<AdapterFrameworkData> lookupResult,
        OutboundProcessing outboundProcessing,
        String scenarioId,
        ConnectionProperties connectionProperties,
        Date dateFrom,
        Date dateTo,
        ProgressLogger progressLogger
    ) {
        String receiverPartyId = outboundProcessing.getReceiver().getPartyID();
        String receiverComponentId = outboundProcessing.getReceiver().getComponentID();
        String receiverInterfaceName = outboundProcessing.getReceiverInterface().getName();
        String receiverInterfaceNamespace = outboundProcessing.getReceiverInterface().getNamespace();
        Date paginationDate = adapterMessageMonitorClient.getMessageList(
            connectionProperties,
            dateFrom,
            dateTo,
            null,
            null,
            null,
            null,
            null,
            null,
            receiverPartyId,
            receiverComponentId,
            receiverInterfaceName,
            receiverInterfaceNamespace,
            scenarioId,
            true,
            true,
            true,
            lookupResult
        );
        progressLogger.logProgress(
            String.format(
                "Search AFDs by outbound processing: %n" +
                    "\tdateFrom: %s, %n" +
                    "\tdateTo: %s, %n" +
                    "\treceiverParty: %s, %n" +
                    "\treceiverComponent: %s, %n" +
                    "\treceiverInterfaceName: %s, %n" +
                    "\treceiverInterfaceNamespace: %s, %n" +
                    "\tscenarioId: %s. %n" +
                    "Found: %d entries",
                formatDate(dateFrom),
                formatDate(dateTo),
                receiverPartyId,
                receiverComponentId,
                receiverInterfaceName,
                receiverInterfaceNamespace,
                scenarioId,
                lookupResult.size()
            )
        );
        return paginationDate;
    }

    /**
     * True only when the protocol is exactly "XI" and the connection name is exactly "AFW".
     * Because equals is called on the literals, null values give false.
     */
    private boolean isSentFromSapTestingTool(AdapterFrameworkIrtData adapterFrameworkIrtData) {
        return "XI".equals(adapterFrameworkIrtData.getProtocol()) && "AFW".equals(adapterFrameworkIrtData.getConnectionName());
    }

    /**
     * Every entry becomes a group, whatever its status. A status other than exactly "success"
     * keeps the group but marks it invalid and stores a reason that includes the status.
     */
    private MessageGroupLookupResult mapToMessageGroupLookupResults(AdapterFrameworkIrtData afd) {
        MessageGroupLookupResult messageGroupLookupResult = new MessageGroupLookupResult();
        messageGroupLookupResult.setRootAfd(afd);
        if (!afd.getStatus().equals("success")) {
            messageGroupLookupResult.setInvalid(true);
            messageGroupLookupResult.setReasonOfInvalidState(
                String.format("Message group is invalid because root message has status %s on PI system (it should be 'success')", afd.getStatus())
            );
        }
        return messageGroupLookupResult;
    }

    /**
     * Keeps the entries whose id, extracted by idFetcher, the cache does not report as already
     * processed. Depending on the strategy, that id is the message id or the reference id.
     * debugMode is forwarded unchanged, and the cache is asked once per entry.
     */
    private List<AdapterFrameworkIrtData> filterAlreadyProcessedMessages(
        List<AdapterFrameworkIrtData> filteredLookupResult,
        Function<AdapterFrameworkIrtData, String> idFetcher,
        boolean debugMode
    ) {
        return filteredLookupResult
            .stream()
            .filter(
                adapterFrameworkIrtData -> !messageEntriesCache.checkIfRootAfdIdWasAlreadyProcessed(
                    idFetcher.apply(adapterFrameworkIrtData),
                    debugMode
                )
            )
            .collect(Collectors.toList());
    }

    /**
     * Reduces a page to root entries. A child whose parent is also on the page is dropped. A child
     * whose parent is elsewhere is replaced by that parent if the fetched parent has no scenario
     * id or the object's own scenario id. If no such parent is found, the child is kept only when
     * it is the sole child of that parent left on the page. Example: A; B with parent A; C with
     * parent P; D and E with parent Q. If P matches and Q is not found, B, D and E are dropped, C
     * is replaced by P, and the result is A and P.
     */
    private List<AdapterFrameworkIrtData> filterNonRootAfdsAndAddRootAfdsIfNecessary(
        List<AdapterFrameworkIrtData> afdsToFilter,
        ConnectionProperties connectionProperties,
        ProIntegrationObjectData piObjectData
    ) {
        List<String> afdIds = afdsToFilter.stream()
            .map(AdapterFrameworkIrtData::getMessageId)
            .collect(Collectors.toList());

        // Collects the parent ids of entries that survive the first filter, that is, parents
        // missing from this page. The peek runs in stream order during collect, so the set is
        // complete before it is read below.
        Set<String> parentIdsToCheck = new HashSet<>();
        List<AdapterFrameworkIrtData> filteredAfds = afdsToFilter.stream()
            .filter(afd -> afd.getParentId() == null || !afdIds.contains(afd.getParentId()))
            .peek(afd -> CollectionUtils.addIgnoreNull(parentIdsToCheck, afd.getParentId()))
            .collect(Collectors.toList());

        // With no outside parents, the first filter's result is returned as is, without a remote
        // call or re-sorting.
        if (!parentIdsToCheck.isEmpty()) {
            // Compares against the object's own scenario id, even when the search itself skips it.
            // Parents with a different scenario id are treated like parents that were not found.
            Map<String, AdapterFrameworkIrtData> existingParentAfds = fetchAfdByIds(connectionProperties, new ArrayList<>(parentIdsToCheck))
                .stream()
                .filter(afd -> afd.getScenarioIdentifier() == null || StringUtils.equals(afd.getScenarioIdentifier(), piObjectData.getScenarioId()))
                .collect(Collectors.toMap(AdapterFrameworkIrtData::getMessageId, Function.identity()));

            // Counts surviving children per outside parent, so that siblings whose parent was not
            // found can be detected and dropped together.
            Map<String, List<AdapterFrameworkIrtData>> parentIdToAfdsMap = filteredAfds.stream()
                .filter(afd -> Objects.nonNull(afd.getParentId()))
                .collect(Collectors.groupingBy(AdapterFrameworkIrtData::getParentId, HashMap::new, Collectors.toCollection(ArrayList::new)));

            // A HashSet, so a parent shared by several children is added only once.
            Set<AdapterFrameworkIrtData> existingParentAfdsToAdd = new HashSet<>();
            filteredAfds = filteredAfds.stream()
                .peek(
                    afd -> {
                        if (afd.getParentId() != null) {
                            if (existingParentAfds.containsKey(afd.getParentId())) {
                                existingParentAfdsToAdd.add(existingParentAfds.get(afd.getParentId()));
                            }
                        }
                    }
                )
                .filter(
                    afd -> afd.getParentId() == null ||
                        (!existingParentAfds.containsKey(afd.getParentId()) && parentIdToAfdsMap.get(afd.getParentId()).size() == 1)
                )
                .collect(Collectors.toList());

            // Added parents still go through the cache check that follows in lookupAfds, but not
            // through the additional predicate, which ran earlier.
            filteredAfds.addAll(existingParentAfdsToAdd);
            // Restores the newest-first order with null start times first, since added parents
            // were appended at the end.
            filteredAfds.sort(Comparator.comparing(AdapterFrameworkIrtData::getStartTime, Comparator.nullsFirst(Comparator.reverseOrder())));
        }

        return filteredAfds;
    }

    /**
     * Always returns a new LinkedHashSet. A maximum below 1 means no limit. Otherwise it keeps the
     * first maximum entries in iteration order: 15 entries with a maximum of 10 keep the first 10.
     */
    private Set<AdapterFrameworkIrtData> truncateResult(Set<AdapterFrameworkIrtData> lookupResult, int maxRootMessagesToFetch) {
        if (maxRootMessagesToFetch < 1) {
            return new LinkedHashSet<>(lookupResult);
        }
        if (lookupResult.size() > maxRootMessagesToFetch) {
            return lookupResult
                .stream()
                .limit(maxRootMessagesToFetch)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            return new LinkedHashSet<>(lookupResult);
        }
    }

    /**
     * Rejects entries whose message id, or non-null parent id, starts with the test prefix. A null
     * parent id passes.
     */
    private AdditionalFilter afdWhoseMessageIdAndParentIdIsNotTestMessage() {
        Predicate<AdapterFrameworkIrtData> filter = afd -> !afd.getMessageId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX) && (afd.getParentId() == null || !afd.getParentId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX));
        return new AdditionalFilter("AFDs which messageId and parentId are not a test message", filter);
    }

    /**
     * Requires a non-null reference id that does not start with the test prefix. The splitter and
     * sync lookups map entries to their reference ids and check the cache by those ids, so entries
     * without one are removed here.
     */
    private AdditionalFilter afdThatHasNotNullRefIdThatIsNotTestMessage() {
        Predicate<AdapterFrameworkIrtData> filter = afd -> afd.getReferenceId() != null && !afd.getReferenceId().startsWith(GARRAVAN_TEST_MESSAGE_ID_PREFIX);
        return new AdditionalFilter("AFDs which referenceId is not a test message", filter);
    }

    /**
     * Null-safe, since the caller's dateTo can be null and is still logged.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return dateFormat.format(date);
    }

    /**
     * A missing recording configuration counts as false.
     */
    private boolean isRecordBiCaptionForInboundMessagesForcibly(IntegrationObject integrationObject) {
        return integrationObject.getRecordingConfiguration() != null && integrationObject.getRecordingConfiguration().isRecordBiCaptionForInboundMessagesForcibly();
    }

    /**
     * Each constant selects one of the four query methods in the switch of lookupAfds. Only
     * OUTBOUND_PROCESSING_ON_RECEIVER_SIDE needs an outbound processing.
     */
    private enum AfdSearchDirection {
        COMPONENT_AND_INTERFACE_ON_SENDER_SIDE,
        COMPONENT_ON_SENDER_SIDE,
        COMPONENT_AND_INTERFACE_ON_RECEIVER_SIDE,
        OUTBOUND_PROCESSING_ON_RECEIVER_SIDE
    }

    /**
     * Pairs a predicate with the name that lookupAfds writes to the progress log after applying
     * it.
     */
    @AllArgsConstructor
    @Getter
    private static class AdditionalFilter {

        private String name;

        private Predicate<AdapterFrameworkIrtData> filter;
    }

}
