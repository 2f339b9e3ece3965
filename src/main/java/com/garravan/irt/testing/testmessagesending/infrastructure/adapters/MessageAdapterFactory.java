/*
 * Returns one of five injected CpiMessageAdapter singletons for the component type string of a
 * flow's sender channel. Each type always maps to the same shared instance. Callers must pass the
 * type spelled exactly as the cases below expect.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.CpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.HttpsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.IdocCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.JmsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.ProcessDirectCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.SoapCpiMessageAdapter;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Picks the adapter that sends a message to a Cloud Integration flow by the component type of the
 * flow's sender channel (HTTPS, SOAP, IDOC, ProcessDirect, JMS).
 */
@Component
@RequiredArgsConstructor
public class MessageAdapterFactory {

    private final HttpsCpiMessageAdapter httpsCpiMessageAdapter;
    private final SoapCpiMessageAdapter soapCpiMessageAdapter;
    private final IdocCpiMessageAdapter idocCpiMessageAdapter;
    private final ProcessDirectCpiMessageAdapter processDirectCpiMessageAdapter;
    private final JmsCpiMessageAdapter jmsCpiMessageAdapter;

    public CpiMessageAdapter getMessageAdapter(String componentType) {
        // The match is an exact, case-sensitive string switch, so "https" or "Https" falls to the
        // default and "ProcessDirect" must keep its mixed case. A null componentType throws
        // NullPointerException from the switch itself.
        return switch (componentType) {
            case "HTTPS" -> httpsCpiMessageAdapter;
            case "SOAP" -> soapCpiMessageAdapter;
            case "IDOC" -> idocCpiMessageAdapter;
            case "ProcessDirect" -> processDirectCpiMessageAdapter;
            case "JMS" -> jmsCpiMessageAdapter;
            // Unknown types fail with IllegalArgumentException instead of returning null, so a
            // caller never receives a missing adapter.
            default -> throw new IllegalArgumentException("No message adapter found for sender adapter type " + componentType);
        };
    }
}
