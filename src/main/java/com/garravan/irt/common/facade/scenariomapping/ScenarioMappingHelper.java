/*
 * Built on ScenarioMapping lookups: each method joins header or component fields into a '|' key
 * and asks for the entry from fromSystemId to toSystemId. The header methods return copies and
 * leave their input untouched. The component method changes its argument in place. A null mapping
 * means nothing is translated.
 */
package com.garravan.irt.common.facade.scenariomapping;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Translates message headers and communication components of one system into those of another
 * through the organization's scenario mapping.
 */
public final class ScenarioMappingHelper {

    /**
     * The receiver of an ICO that is sent to any receiver.
     */
    public static final String WILDCARD_VIRTUAL_RECEIVER = "*";

    private ScenarioMappingHelper() {
    }

    /**
     * A copy of the header as it stands on toSystemId: a scenario entry (sender and interface)
     * wins over a component entry for the sender; the receiver goes through its component entry.
     * Without a mapping, or an entry, the fields stay as they are.
     */
    public static MessageHeaderID mapMessageHeaderID(MessageHeaderID header, ScenarioMapping scenarioMapping, String fromSystemId, String toSystemId) {
        // Copying first keeps the caller's header unchanged; the same copy comes back when there
        // is no mapping.
        MessageHeaderID mapped = copy(header);
        if (scenarioMapping == null) {
            return mapped;
        }
        // Tries the five-field scenario key first, for example "P|SndC|IfName|urn:ns". A null
        // field joins as an empty string.
        ParsedScenarioMappingDto scenario = scenarioMapping.getAndParseMapping(fromSystemId, key(
            header.getSenderPartyID(), header.getSenderComponentID(), header.getInterfaceName(), header.getInterfaceNamespace()), toSystemId);
        // The sender's component entry is used only when no scenario entry exists. A scenario
        // entry supplies the sender and, when it has one, the interface.
        ParsedScenarioMappingDto sender = scenario != null ? scenario
            : scenarioMapping.getAndParseMapping(fromSystemId, key(header.getSenderPartyID(), header.getSenderComponentID()), toSystemId);
        if (sender != null) {
            mapped.setSenderPartyID(sender.getPartyID());
            mapped.setSenderComponentID(sender.getComponentID());
        }
        // A blank interface name in the target leaves the original interface name and namespace in
        // place.
        if (scenario != null && StringUtils.isNotBlank(scenario.getInterfaceName())) {
            mapped.setInterfaceName(scenario.getInterfaceName());
            mapped.setInterfaceNamespace(scenario.getInterfaceNamespace());
        }
        // The receiver is looked up only by its component key, never by scenario, and whether or
        // not the sender matched.
        ParsedScenarioMappingDto receiver = scenarioMapping.getAndParseMapping(fromSystemId, key(header.getReceiverPartyID(), header.getReceiverComponentID()), toSystemId);
        if (receiver != null) {
            mapped.setReceiverPartyID(receiver.getPartyID());
            mapped.setReceiverComponentID(receiver.getComponentID());
        }
        return mapped;
    }

    /**
     * Replaces party and component in place by those the component entry maps them to.
     */
    public static void applyMappingForCommunicationComponentId(CommunicationComponentID communicationComponentID, ScenarioMapping scenarioMapping, String fromSystemId, String toSystemId) {
        if (scenarioMapping == null) {
            return;
        }
        // Uses the same "party|component" key as the sender fallback, with null fields as empty
        // strings. With no match both fields stay unchanged.
        ParsedScenarioMappingDto target = scenarioMapping.getAndParseMapping(fromSystemId,
            key(communicationComponentID.getPartyID(), communicationComponentID.getComponentID()), toSystemId);
        if (target != null) {
            communicationComponentID.setPartyID(target.getPartyID());
            communicationComponentID.setComponentID(target.getComponentID());
        }
    }

    /**
     * True when either receiver field is exactly "*"; a null field does not count as a wildcard.
     */
    public static boolean hasWildcardVirtualReceiver(MessageHeaderID header) {
        return WILDCARD_VIRTUAL_RECEIVER.equals(header.getReceiverPartyID()) || WILDCARD_VIRTUAL_RECEIVER.equals(header.getReceiverComponentID());
    }

    /**
     * A copy of the header with the wildcard virtual receiver fields left empty.
     */
    public static MessageHeaderID removeWildcardVirtualReceiver(MessageHeaderID header) {
        // Each field is cleared on its own, so a header with only the component set to "*" keeps
        // its receiver party.
        MessageHeaderID copy = copy(header);
        if (WILDCARD_VIRTUAL_RECEIVER.equals(copy.getReceiverPartyID())) {
            copy.setReceiverPartyID("");
        }
        if (WILDCARD_VIRTUAL_RECEIVER.equals(copy.getReceiverComponentID())) {
            copy.setReceiverComponentID("");
        }
        return copy;
    }

    /**
     * Builds a new instance from the six header fields, so setters called on the copy never reach
     * the original object.
     */
    private static MessageHeaderID copy(MessageHeaderID header) {
        return MessageHeaderID.builder()
            .senderPartyID(header.getSenderPartyID())
            .senderComponentID(header.getSenderComponentID())
            .interfaceName(header.getInterfaceName())
            .interfaceNamespace(header.getInterfaceNamespace())
            .receiverPartyID(header.getReceiverPartyID())
            .receiverComponentID(header.getReceiverComponentID())
            .build();
    }

    /**
     * defaultString turns null into "", so key(null, "C") is "|C" and matches an entry written
     * with an empty party, such as "S1||C".
     */
    private static String key(String... parts) {
        return Arrays.stream(parts).map(StringUtils::defaultString).collect(Collectors.joining("|"));
    }
}
