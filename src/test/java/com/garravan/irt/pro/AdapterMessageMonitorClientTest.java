/*
 * Seeds the PI system's message monitor state with three entries, then drives the client through a
 * list search, a successor lookup, a payload read and a cancel, checking each answer against those
 * entries. All calls pass the same ConnectionProperties, whose system key selects the state the
 * entries were put in. The search fills the passed list instead of returning it.
 */
package com.garravan.irt.pro;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Message monitor searches of the program's client, answered by the PI stand-in from its message entries.
 */
class AdapterMessageMonitorClientTest extends AbstractApplicationTest {

    @Autowired
    private AdapterMessageMonitorClient client;

    @Test
    void searchesByTimeAndInterfaceAndReadsSuccessorsAndPayloadVersions() {
        ConnectionProperties system = piSystem();
        PiMessageMonitorState state = PiMessageMonitorState.of(system.getSystemKey());
        // m1 has no parent and m2 names m1 as its parent. m3 uses interface InvoiceOut, so an
        // OrderOut search must leave it out.
        PiMessageMonitorState.MessageEntry root = piMessageEntry("m1", null, "OrderOut");
        // Only the root gets a payload, stored under version key "BI" and read back by that key
        // further down.
        root.getVersions().put("BI", "<order/>".getBytes(StandardCharsets.UTF_8));
        state.addMessageEntry(root);
        state.addMessageEntry(piMessageEntry("m2", "m1", "OrderOut"));
        state.addMessageEntry(piMessageEntry("m3", null, "InvoiceOut"));

        List<AdapterFrameworkData> found = new ArrayList<>();
        // The window runs from one minute ago to now, so entries registered during this test fall
        // inside it. Matches are added to found, and the returned Date is checked separately.
        Date next = client.getMessageList(system, new Date(System.currentTimeMillis() - 60_000), new Date(), "OrderOut", "urn:x", null, "Sender",
            null, null, null, null, null, null, null, true, true, true, found);

        assertThat(next).isNull();
        // Only m1 and m2 match interface OrderOut; their order is not asserted.
        assertThat(found).extracting(afd -> afd.getMessageID().getValue()).containsExactlyInAnyOrder("m1", "m2");
        AdapterFrameworkIrtData m2 = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(
            found.stream().filter(afd -> afd.getMessageID().getValue().equals("m2")).findFirst().orElseThrow());
        assertThat(m2.getParentId()).isEqualTo("m1");
        // This test never sets "Party", so it comes from the entries that piMessageEntry builds.
        assertThat(m2.getSenderParty()).isEqualTo("Party");
        // The namespace from the search, "urn:x", is put in braces ahead of the interface name.
        assertThat(m2.getCompressedMessageInterface()).isEqualTo("{urn:x}OrderOut");
        assertThat(client.getMessagesWithSuccessors(system, List.of("m1")).getList().getValue().getAdapterFrameworkData()).hasSize(2);
        // The payload is read by the entry's message key, not by its message ID "m1".
        assertThat(new String(client.getLoggedMessageBytes(system, root.getMessageKey(), "BI"), StandardCharsets.UTF_8)).isEqualTo("<order/>");
        assertThat(client.cancelMessages(system, List.of(root.getMessageKey())).getResultList().getValue().getAdminActionResult().get(0).isSuccessful()).isTrue();
    }
}
