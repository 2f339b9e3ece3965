package com.garravan.irt.testing.polling;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Stored payloads: shown as text, downloaded as stored, and confidential ones with their values
 * encoded when asked (or when the user may not see them).
 */
class PayloadTest extends AbstractRecordingTest {

    private static final String PAYLOAD = "<Card number=\"4111\"><Owner>Ann</Owner></Card>";

    @Test
    void aStoredPayloadIsShownAsText() throws Exception {
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(MediaType.APPLICATION_JSON);

        assertThat(get("/api/payload/" + insertConfidentialPayload(), headers).path("data").path("stringifiedPayload").asText()).isEqualTo(PAYLOAD);
    }

    @Test
    void aConfidentialPayloadDownloadsEncodedWhenAsked() throws Exception {
        String payloadId = insertConfidentialPayload();
        HttpHeaders headers = logInAsSuperUser();
        headers.setAccept(List.of(MediaType.ALL));

        String encoded = download(payloadId + "?downloadEncodedPayload=true", headers);

        assertThat(encoded).contains("<Owner>ENC_").doesNotContain("Ann").doesNotContain("4111");
        // the tokens are keyed with the installation's secret: another secret gives other tokens
        System.setProperty(GarravanCipher.KEY_PROPERTY, "another installation");
        try {
            assertThat(download(payloadId + "?downloadEncodedPayload=true", headers)).isNotEqualTo(encoded);
        } finally {
            System.clearProperty(GarravanCipher.KEY_PROPERTY);
        }
        assertThat(download(payloadId, headers)).isEqualTo(PAYLOAD);
        assertThat(download("unknown", headers)).isEqualTo("Document wasn't found");
    }

    private String download(String idAndParameters, HttpHeaders headers) {
        return new String(restTemplate.exchange("/api/download/" + idAndParameters, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody(),
            StandardCharsets.UTF_8);
    }

    private String insertConfidentialPayload() {
        String id = UUID.randomUUID().toString();
        byte[] payload = PAYLOAD.getBytes(StandardCharsets.UTF_8);
        jdbc.update("INSERT INTO blob_store_entry (id, organization_id, entry_type, payload, payload_size, compressed, additional_data) VALUES (?, ?, 'MESSAGE_PAYLOAD', ?, ?, FALSE, ?)",
            id, DEFAULT_ORGANIZATION, payload, payload.length, "{\"hasConfidentialData\":true,\"fileType\":\"XML\"}");
        return id;
    }
}
