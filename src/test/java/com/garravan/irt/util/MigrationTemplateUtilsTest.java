/*
 * Checks that MigrationTemplateUtils.getMigrationTemplates builds one MigrationTemplate per
 * template file for the given organization; the tests read the results from a map keyed by
 * template name. They cover a plain sender template, the HTTP_AAE and UNDEFINED entries that reuse
 * the HTTP sender's XSLT, a retry-only receiver, and an adapter and direction pair that has no
 * file.
 */
package com.garravan.irt.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Uses the templates in src/test/resources/pitocpimigrationtemplates.
 */
class MigrationTemplateUtilsTest {

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so every test fails if two
     * templates share a name. By default JUnit 5 creates a new instance for each test method, so
     * the templates are loaded again for each test.
     */
    private final Map<String, MigrationTemplate> templates = MigrationTemplateUtils.getMigrationTemplates("org1").stream()
        .collect(Collectors.toMap(MigrationTemplate::getName, Function.identity()));

    @Test
    void aTemplateIsBuiltFromEachExistingFile() {
        MigrationTemplate httpSender = templates.get("http sender default");

        assertThat(httpSender.getDirection()).isEqualTo(CommunicationChannelDirection.SENDER);
        assertThat(httpSender.getAdapterType()).isEqualTo(AdapterType.HTTP);
        assertThat(httpSender.isDefaultTemplate()).isTrue();
        assertThat(httpSender.isOnlyForRetry()).isFalse();
        assertThat(httpSender.getOrganizationId()).isEqualTo("org1");
        assertThat(new String(httpSender.getXsltPayload(), StandardCharsets.UTF_8)).contains("http sender");
    }

    @Test
    void aaeVariantsAndUndefinedReuseOtherFilesUnderTheirOwnNames() {
        assertThat(templates.get("http_aae sender default").getAdapterType()).isEqualTo(AdapterType.HTTP_AAE);
        // AssertJ compares byte arrays by content, so this passes whether the payload array is
        // shared or copied.
        assertThat(templates.get("http_aae sender default").getXsltPayload()).isEqualTo(templates.get("http sender default").getXsltPayload());
        assertThat(templates.get("undefined sender default").getAdapterType()).isEqualTo(AdapterType.UNDEFINED);
        assertThat(templates.get("undefined sender default").getXsltPayload()).isEqualTo(templates.get("http sender default").getXsltPayload());
    }

    @Test
    void retryTemplatesAreOnlyForRetry() {
        MigrationTemplate retryReceiver = templates.get("retry for jms receiver default");

        // Unlike the sender template checked above, this one is flagged as usable only for
        // retries.
        assertThat(retryReceiver.isOnlyForRetry()).isTrue();
        assertThat(retryReceiver.getAdapterType()).isEqualTo(AdapterType.JMS);
        assertThat(retryReceiver.getDirection()).isEqualTo(CommunicationChannelDirection.RECEIVER);
    }

    @Test
    void aCombinationWithoutFileGivesNoTemplate() {
        // An absent combination must be missing from the map entirely, not present with an empty
        // payload.
        List<String> names = List.copyOf(templates.keySet());

        assertThat(names).doesNotContain("edi_separator receiver default");
    }
}
