package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.comparator.AbstractItemComparator;
import com.garravan.diff.core.comparator.ItemComparator;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares two EDI interchanges (EDIFACT, X12 or TRADACOMS), given as one line a segment. The
 * envelope segments are compared as one sequence. The messages are paired: by their correlation
 * keys when the parameters name any, else equal messages first and the rest by position. Each pair
 * of messages is compared segment by segment; a lone message is wholly CREATED or DELETED.
 * <p>
 * A correlation key is "TAG" or "TAG+n": the first segment with that tag, or its n-th data element
 * (elements split on the character that follows the tag). The message key is looked up in the
 * message, the group key in the functional group header (UNG, GS) the message stands in.
 */
@RequiredArgsConstructor
public class EdiInterchangeComparator extends AbstractItemComparator<List<DiffLine>> {

    private static final Set<String> MESSAGE_HEADERS = Set.of("UNH", "ST", "MHD");
    private static final Set<String> MESSAGE_TRAILERS = Set.of("UNT", "SE", "MTR");
    private static final Set<String> GROUP_HEADERS = Set.of("UNG", "GS");
    private static final Set<String> GROUP_TRAILERS = Set.of("UNE", "GE");

    private final ItemComparator<List<DiffLine>> ediCollectionComparator;

    private final ItemComparator<DiffLine> ediSegmentComparator;

    @Override
    public void compareUsingCollectionItemIdentificationRules(
        List<DiffLine> oldVersion,
        List<DiffLine> newVersion,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        List<DiffLine> oldEnvelope = new ArrayList<>();
        List<DiffLine> newEnvelope = new ArrayList<>();
        List<EdiMessage> oldMessages = splitIntoMessages(oldVersion, oldEnvelope);
        List<EdiMessage> newMessages = splitIntoMessages(newVersion, newEnvelope);
        ediCollectionComparator.compareUsingCollectionItemIdentificationRules(oldEnvelope, newEnvelope, comparisonParameters, collectionItemIdentificationRules);

        String groupKey = comparisonParameters.getGroupCorrelationKey();
        String messageKey = comparisonParameters.getMessageCorrelationKey();
        boolean correlated = StringUtils.isNotBlank(groupKey) || StringUtils.isNotBlank(messageKey);
        BiPredicate<EdiMessage, EdiMessage> sameMessage = correlated
            ? (oldMessage, newMessage) -> {
                String key = oldMessage.correlationKey(groupKey, messageKey);
                return key != null && key.equals(newMessage.correlationKey(groupKey, messageKey));
            }
            : (oldMessage, newMessage) -> oldMessage.text().equals(newMessage.text());

        pairItems(oldMessages, newMessages, sameMessage, !correlated, (oldMessage, newMessage) -> {
            if (oldMessage != null && newMessage != null) {
                ediCollectionComparator.compareUsingCollectionItemIdentificationRules(oldMessage.segments(), newMessage.segments(), comparisonParameters, collectionItemIdentificationRules);
            } else if (oldMessage != null) {
                oldMessage.segments().forEach(segment -> ediSegmentComparator.compare(segment, null));
            } else {
                newMessage.segments().forEach(segment -> ediSegmentComparator.compare(null, segment));
            }
        });
    }

    /**
     * Collects the messages, from header to trailer, and puts every other segment in the envelope.
     */
    private static List<EdiMessage> splitIntoMessages(List<DiffLine> segments, List<DiffLine> envelope) {
        List<EdiMessage> messages = new ArrayList<>();
        DiffLine groupHeader = null;
        EdiMessage message = null;
        for (DiffLine segment : segments == null ? Collections.<DiffLine>emptyList() : segments) {
            String tag = tag(segment);
            if (message != null) {
                message.segments().add(segment);
                if (MESSAGE_TRAILERS.contains(tag)) {
                    message = null;
                }
            } else if (MESSAGE_HEADERS.contains(tag)) {
                message = new EdiMessage(groupHeader, new ArrayList<>(List.of(segment)));
                messages.add(message);
            } else {
                envelope.add(segment);
                groupHeader = GROUP_HEADERS.contains(tag) ? segment : GROUP_TRAILERS.contains(tag) ? null : groupHeader;
            }
        }
        return messages;
    }

    static String tag(DiffLine segment) {
        return StringUtils.defaultString(segment.getSourceLine()).split("[^A-Za-z0-9]", 2)[0];
    }

    private record EdiMessage(DiffLine groupHeader, List<DiffLine> segments) {

        String text() {
            return String.join("\n", segments.stream().map(DiffLine::getSourceLine).toList());
        }

        /**
         * Null when a named key is not found.
         */
        String correlationKey(String groupKey, String messageKey) {
            String groupValue = StringUtils.isBlank(groupKey) ? "" : keyValue(groupHeader == null ? List.of() : List.of(groupHeader), groupKey);
            String messageValue = StringUtils.isBlank(messageKey) ? "" : keyValue(segments, messageKey);
            return groupValue == null || messageValue == null ? null : groupValue + "\u0000" + messageValue;
        }

        private static String keyValue(List<DiffLine> segments, String key) {
            String keyTag = StringUtils.substringBefore(key, "+").trim();
            int element = Integer.parseInt(StringUtils.defaultIfBlank(StringUtils.substringAfter(key, "+"), "0").trim());
            for (DiffLine segment : segments) {
                if (keyTag.equals(tag(segment))) {
                    String text = segment.getSourceLine();
                    if (element == 0 || text.length() <= keyTag.length()) {
                        return element == 0 ? text : null;
                    }
                    String[] elements = StringUtils.splitPreserveAllTokens(text, text.charAt(keyTag.length()));
                    return element < elements.length ? elements[element] : null;
                }
            }
            return null;
        }
    }

}
