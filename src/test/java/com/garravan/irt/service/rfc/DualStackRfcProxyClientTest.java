/*
 * Checks message searches on a dual stack made through a CPI agent. Four messages go into the PI
 * message monitor state of one system URL, and a context joins that URL with a newly stored CPI
 * agent. The client is then asked for the messages of one header within a two-minute window, and
 * for the messages that reference m1. Which ids each search must return follows only from the
 * seeded entries, so changing an entry's interface, parent, reference or start time changes the
 * expected rows.
 */
package com.garravan.irt.service.rfc;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Message searches on a dual stack through the RFC executor iFlow of a CPI agent, answered from the PI system's messages.
 */
class DualStackRfcProxyClientTest extends AbstractApplicationTest {

    /**
     * Formats instants as fourteen digits, from year down to second, with no separators. The UTC
     * zone is required because an Instant carries no zone, and DateTimeFormatter cannot format its
     * date fields without one.
     */
    private static final DateTimeFormatter ABAP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired DualStackRfcClient client;

    @Test
    void requestsMessagesOfTheHeaderInTheTimeRangeAndByReferenceId() {
        String piSystem = "http://dualstack:50000";
        PiMessageMonitorState state = PiMessageMonitorState.of(piSystem);
        state.addMessageEntry(entry("m1", null, "OrderOut", Instant.now()));
        // m1 is a root OrderOut entry and m2 names it as parent, which is why m1 is expected to
        // report one child.
        state.addMessageEntry(entry("m2", "m1", "OrderOut", Instant.now()));
        // m3 starts inside the window but has another interface, so only the reference search
        // should find it.
        state.addMessageEntry(entry("m3", null, "InvoiceOut", Instant.now())).setReferenceId("m1");
        // m4 started an hour back, so it lies outside the window of now minus and plus 60 seconds
        // and must not be found.
        state.addMessageEntry(entry("m4", null, "OrderOut", Instant.now().minusSeconds(3600)));
        DualStackRfcContext context = new DualStackRfcContext(null, cpiAgent(), piSystem);

        MessageHeaderID header = MessageHeaderID.builder().senderComponentID("Sender").interfaceName("OrderOut").interfaceNamespace("urn:x").build();
        var found = client.requestMessagesFromDualStack(context, header, ABAP.format(Instant.now().minusSeconds(60)),
            ABAP.format(Instant.now().plusSeconds(60)), 10).getMessages();

        assertThat(found).extracting(AbapMessageEntry::getMessageId).containsExactlyInAnyOrder("m1", "m2");
        AbapMessageEntry m1 = found.stream().filter(row -> row.getMessageId().equals("m1")).findFirst().orElseThrow();
        assertThat(m1.getChildCount()).isEqualTo("1");
        assertThat(m1.getOutboundInterfaceNamespace()).isEqualTo("urn:x");
        assertThat(client.requestMessagesFromDualStackByReferenceMessageId(context, "m1").getMessages())
            .extracting(AbapMessageEntry::getMessageId).containsExactly("m3");
    }

    private Agent cpiAgent() {
        String org = newOrganization();
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'tmn', 443, 'user', ?, ?)", id, org, "CPI-" + id, GarravanCipher.create().encrypt("secret"),
            "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"messageProcessingHost\":\"iflmap\"}");
        // Reading the row back through the DAO gives the agent as the program loads it, with its
        // encrypted password and additional data.
        return agentDao.getById(id);
    }

    private static PiMessageMonitorState.MessageEntry entry(String id, String parentId, String interfaceName, Instant start) {
        PiMessageMonitorState.MessageEntry entry = piMessageEntry(id, parentId, interfaceName);
        entry.setStartTime(Date.from(start));
        return entry;
    }
}
