/*
 * Finds recorded messages, filters, sorts and pages the messages of a test case, and writes CPI
 * step metadata from a test run result back onto a message. getMessagesByFilter loads candidates
 * through MessageDao, narrows them in memory with matches and like, and orders them with
 * comparator over SORT_KEYS before cutting out one page. matches and SORT_KEYS read the same from,
 * to and interfaceInfo helpers over the message's deserialized additional data.
 * updateCpiMessageInterfaceByTestRunResultInterface reuses
 * fillCpiMessageInterfaceByTestRunResultInterface, then serializes the message and stores it
 * through MessageDataService and MessageDao.
 */
package com.garravan.irt.service;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.response.GetMessagesByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Recorded messages: lookup without payload, the paged message filter of a test case and the
 * interface (step) metadata of CPI messages that is taken over from a test run result.
 */
@Service
@RequiredArgsConstructor
public class MessageService {

    /**
     * The sortable columns of MessageFilter and the message value each stands for.
     */
    private static final Map<String, Function<Message, Comparable<?>>> SORT_KEYS = Map.ofEntries(
        Map.entry("ID", Message::getId),
        Map.entry("GROUP_ID", Message::getGroupId),
        Map.entry("DIRECTION", Message::getDirection),
        Map.entry("ORDER_NUM", Message::getOrderNumber),
        Map.entry("PROCESSING_TYPE", Message::getProcessingType),
        Map.entry("STAGE", Message::getStage),
        Map.entry("MSG_TYPE", Message::getMessageType),
        Map.entry("FROM_PARTY", message -> from(message) != null ? from(message).getPartyID() : null),
        Map.entry("FROM_COMPONENT", message -> from(message) != null ? from(message).getComponentID() : null),
        Map.entry("INTERFACE_NAME", message -> interfaceInfo(message) != null ? interfaceInfo(message).getName() : null),
        Map.entry("INTERFACE_NAMESPACE", message -> interfaceInfo(message) != null ? interfaceInfo(message).getNamespace() : null),
        Map.entry("TO_PARTY", message -> to(message) != null ? to(message).getPartyID() : null),
        Map.entry("TO_COMPONENT", message -> to(message) != null ? to(message).getComponentID() : null),
        Map.entry("MODEL_STEP_ID", message -> message.getDeserializedAdditionalData().getModelStepId()),
        Map.entry("STEP_NAME", message -> message.getDeserializedAdditionalData().getStepName()),
        Map.entry("CHILD_COUNT", message -> message.getDeserializedAdditionalData().getChildCount()),
        Map.entry("BRANCH_ID", message -> message.getDeserializedAdditionalData().getBranchId()),
        Map.entry("ACTIVITY", message -> message.getDeserializedAdditionalData().getActivity()),
        Map.entry("SPLIT_INDEX", message -> message.getDeserializedAdditionalData().getSplitIndex()),
        Map.entry("MULTICAST_INDEX", message -> message.getDeserializedAdditionalData().getMulticastIndex()),
        Map.entry("GARRAVAN_SPLIT_INDEX", message -> message.getDeserializedAdditionalData().getGarravanSplitIndex()),
        Map.entry("GARRAVAN_MULTICAST_INDEX", message -> message.getDeserializedAdditionalData().getGarravanMulticastIndex()),
        Map.entry("IFLOW_TECHNICAL_NAME", message -> message.getDeserializedAdditionalData().getIflowTechnicalName()),
        Map.entry("RELATES_TO_FIRST_MPL", message -> message.getDeserializedAdditionalData().isRelatesToFirstMpl()),
        Map.entry("MESSAGE", message -> message.getDeserializedAdditionalData().getMessage()),
        Map.entry("PARTNER", message -> message.getDeserializedAdditionalData().getPartner())
    );

    /**
     * Source of the messages that are read, searched and updated here.
     */
    private final MessageDao messageDao;
    /**
     * Used only on update, to store the message's additional data alongside the message row.
     */
    private final MessageDataService messageDataService;

    /**
     * Returns the message of that id only if it also belongs to the given organization, so ids of
     * other organizations are treated as not found.
     */
    public Message getWithoutPayloadByIdAndOrganizationId(String id, String organizationId) {
        Message message = messageDao.selectByIdAndOrganizationId(id, organizationId);
        // A missing message is an error, never a null result.
        if (message == null) {
            throw new ApplicationException(String.format("Message with id %s wasn't found", id));
        }
        return message;
    }

    /**
     * The messages of the organization (of the filter's test case and group, when set) that match
     * every given filter value, sorted by the sort entities and cut to the requested page. Text
     * values are LIKE patterns, as wrapParams makes them.
     */
    public GetMessagesByFilterResponse getMessagesByFilter(MessageFilter filter) {
        // Must run before matches, because like treats '%' and '_' in every text value as
        // wildcards.
        filter.wrapParams();
        // comparator looks each sort column name up in SORT_KEYS, and a name that is not a key
        // there would give it a null key function.
        filter.validateSortEntitiesColumnNames();

        // Only organization, test case and stage are pushed to the search; every other filter
        // value is applied in memory by matches.
        MessageSearchCriteria criteria = new MessageSearchCriteria(filter.getOrganizationId());
        if (filter.getTestCaseId() != null) {
            criteria.setTestCaseIds(Collections.singletonList(filter.getTestCaseId()));
        }
        // A null stage is set as well; matches checks the stage again, so the result is the same
        // whether or not the search applies it.
        criteria.setStage(filter.getStage());
        // Every matching message is loaded and sorted before paging, so the total count below
        // covers all matches and not only the page.
        List<Message> messages = messageDao.searchByCriteria(criteria, false).stream()
            .filter(message -> matches(filter, message))
            .sorted(comparator(filter.getSortEntities()))
            .toList();

        // Paging example: skip 20, page size 10, 25 matches gives from 20 and to 25, five
        // messages. Skip 40 gives from 25 and an empty page. Clamping from keeps subList in range.
        int from = Math.min(filter.getCountOfSkippedObjects(), messages.size());
        // A page size of zero or less means no limit: everything from the skipped count onward is
        // returned.
        int to = filter.getCountOfObjectsOnPage() > 0 ? Math.min(from + filter.getCountOfObjectsOnPage(), messages.size()) : messages.size();
        // The second value is the count of all matches, so a client can work out the number of
        // pages.
        return new GetMessagesByFilterResponse(messages.subList(from, to), messages.size());
    }

    /**
     * Takes over the step metadata that identifies a CPI message from the test run result.
     */
    public void fillCpiMessageInterfaceByTestRunResultInterface(Message.AdditionalData target, Message.AdditionalData source) {
        // Copies eleven step values one by one. The target's from, to, interface info, message,
        // partner and manual-mapping flag keep their values.
        target.setIflowTechnicalName(source.getIflowTechnicalName());
        target.setModelStepId(source.getModelStepId());
        target.setStepName(source.getStepName());
        target.setActivity(source.getActivity());
        target.setBranchId(source.getBranchId());
        target.setChildCount(source.getChildCount());
        target.setSplitIndex(source.getSplitIndex());
        target.setMulticastIndex(source.getMulticastIndex());
        target.setGarravanSplitIndex(source.getGarravanSplitIndex());
        target.setGarravanMulticastIndex(source.getGarravanMulticastIndex());
        target.setRelatesToFirstMpl(source.isRelatesToFirstMpl());
    }

    /**
     * The message takes the step metadata of the result and is no longer waiting for a manual
     * mapping; it is stored at once.
     */
    public void updateCpiMessageInterfaceByTestRunResultInterface(Message message, Message.AdditionalData source) {
        // Writes into the message's deserialized additional data, which the later serialize call
        // turns into the stored form.
        fillCpiMessageInterfaceByTestRunResultInterface(message.getDeserializedAdditionalData(), source);
        // Clearing the flag records that the interface no longer needs a manual mapping.
        message.getDeserializedAdditionalData().setInterfaceShouldBeMappedManually(false);
        // Runs before both writes, so the serialized form they receive carries the copied step
        // values and the cleared flag.
        message.serializeAdditionalData();
        // Both stores get the same message; this one runs first, then the message row is updated.
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageDao.update(message);
    }

    /**
     * True only when every filter value that is set matches. Lists (directions, processing types)
     * need the message's value to be among them, numbers and the boolean need equality, and texts
     * go through like. A value left null in the filter never excludes a message.
     */
    private static boolean matches(MessageFilter filter, Message message) {
        Message.AdditionalData data = message.getDeserializedAdditionalData();
        // The payload type is matched against the name of the message type. A message with no
        // type, or with no from, to or interface info, fails any pattern that is set for those
        // fields, because like returns false on a null value.
        return like(filter.getGroupId(), message.getGroupId())
            && (filter.getDirections() == null || filter.getDirections().contains(message.getDirection()))
            && (filter.getProcessingTypes() == null || filter.getProcessingTypes().contains(message.getProcessingType()))
            && (filter.getStage() == null || filter.getStage() == message.getStage())
            && like(filter.getOrderNumber(), message.getOrderNumber())
            && like(filter.getPayloadType(), message.getMessageType() != null ? message.getMessageType().name() : null)
            && like(filter.getFromParty(), from(message) != null ? from(message).getPartyID() : null)
            && like(filter.getFromComponent(), from(message) != null ? from(message).getComponentID() : null)
            && like(filter.getInterfaceName(), interfaceInfo(message) != null ? interfaceInfo(message).getName() : null)
            && like(filter.getInterfaceNamespace(), interfaceInfo(message) != null ? interfaceInfo(message).getNamespace() : null)
            && like(filter.getToParty(), to(message) != null ? to(message).getPartyID() : null)
            && like(filter.getToComponent(), to(message) != null ? to(message).getComponentID() : null)
            && like(filter.getModelStepId(), data.getModelStepId())
            && like(filter.getStepName(), data.getStepName())
            && (filter.getChildCount() == null || filter.getChildCount().equals(data.getChildCount()))
            && like(filter.getBranchId(), data.getBranchId())
            && like(filter.getActivity(), data.getActivity())
            && (filter.getSplitIndex() == null || filter.getSplitIndex().equals(data.getSplitIndex()))
            && (filter.getMulticastIndex() == null || filter.getMulticastIndex().equals(data.getMulticastIndex()))
            && like(filter.getGarravanSplitIndex(), data.getGarravanSplitIndex())
            && like(filter.getGarravanMulticastIndex(), data.getGarravanMulticastIndex())
            && like(filter.getIflowTechnicalName(), data.getIflowTechnicalName())
            && (filter.getRelatesToFirstMpl() == null || filter.getRelatesToFirstMpl() == data.isRelatesToFirstMpl())
            && like(filter.getMessage(), data.getMessage())
            && like(filter.getPartner(), data.getPartner());
    }

    /**
     * SQL LIKE, ignoring case: '%' stands for any text, '_' for one character. No pattern matches
     * everything; a pattern never matches a missing value.
     */
    private static boolean like(String pattern, String value) {
        // A null pattern means the filter field is unset, so it matches everything, including a
        // null value.
        if (pattern == null) {
            return true;
        }
        // A set pattern never matches a missing value, not even the pattern "%".
        if (value == null) {
            return false;
        }
        // Builds a regex one pattern character at a time. Every character other than '%' and '_'
        // is quoted, so '.', '*' or '(' match only themselves. There is no escape, so '%' and '_'
        // are always wildcards.
        StringBuilder regex = new StringBuilder();
        for (char character : pattern.toCharArray()) {
            regex.append(character == '%' ? ".*" : character == '_' ? "." : Pattern.quote(String.valueOf(character)));
        }
        // matches() needs the whole value to fit. Example: "ab%_" becomes quoted a, quoted b, ".*"
        // and "."; "ABcx" matches, "ab" does not, since '_' needs one more character. DOTALL lets
        // the wildcards cross line breaks.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * The raw Function cast lets Comparator.comparing accept the Comparable<?> keys of SORT_KEYS;
     * all values of one column are compared with each other only.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Message> comparator(List<SortEntity> sortEntities) {
        // Oldest first, with messages lacking a creation date last. It is the whole order when no
        // sort is given and the final tie-break otherwise.
        Comparator<Message> comparator = Comparator.comparing(Message::getCreationDate, Comparator.nullsLast(Comparator.naturalOrder()));
        // A null or empty list gives the creation-date order alone.
        if (sortEntities == null || sortEntities.isEmpty()) {
            return comparator;
        }
        // Sort entities are chained in list order, so the first one decides and each later one
        // breaks only its ties.
        Comparator<Message> sorted = null;
        for (SortEntity sortEntity : sortEntities) {
            Function<Message, Comparable> key = (Function) SORT_KEYS.get(sortEntity.getColumnName());
            // Nulls go last in ascending order. reversed() below turns the whole comparator
            // around, so in descending order nulls come first.
            Comparator<Message> next = Comparator.comparing(key, Comparator.nullsLast(Comparator.naturalOrder()));
            if (SortEntity.SortDirection.DESC == sortEntity.getSortDirection()) {
                next = next.reversed();
            }
            sorted = sorted == null ? next : sorted.thenComparing(next);
        }
        // sorted is never null here, because the list had at least one entry.
        return Objects.requireNonNull(sorted).thenComparing(comparator);
    }

    /**
     * Reads the deserialized additional data on every call. Callers call it twice, once for the
     * null check and once for the value.
     */
    private static CommunicationComponentID from(Message message) {
        return message.getDeserializedAdditionalData().getFrom();
    }

    private static DesignObjectID interfaceInfo(Message message) {
        return message.getDeserializedAdditionalData().getInterfaceInfo();
    }

    private static CommunicationComponentID to(Message message) {
        return message.getDeserializedAdditionalData().getTo();
    }
}
