/*
 * As a super user, checks that the rules are editable, uploads a JSON array of rules and has an
 * upload with an unknown encoding refused. It then downloads the rules and expects exactly the
 * first upload back, which also shows that the refused upload replaced nothing. Each upload logs
 * in again through its own helper.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

class EncodingDeterminationRulesControllerTest extends AbstractApplicationTest {

    @Test
    void rulesAreUploadedAndDownloadedAndAnUnknownEncodingIsRefused() {
        String rules = "[{\"messageType\":\"XML\",\"partner\":\"ACME\",\"encoding\":\"ISO-8859-1\"}]";
        HttpHeaders headers = logInAsSuperUser();
        // The settings endpoint reports whether the rules may be changed, and a super user must
        // see true.
        assertThat(restTemplate.exchange("/api/encoding-determination-rules", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody())
            .containsEntry("editable", true);

        assertThat(upload(rules).getStatusCode()).isEqualTo(HttpStatus.OK);
        // "KLINGON" is not a charset name, so the server answers 500 with "unknown encoding".
        ResponseEntity<String> unknown = upload("[{\"encoding\":\"KLINGON\"}]");
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(unknown.getBody()).contains("unknown encoding");

        // The download is requested as an octet stream, and the body is read back as text for
        // comparison.
        headers.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM));
        ResponseEntity<String> downloaded = restTemplate.exchange("/api/encoding-determination-rules/download", HttpMethod.GET,
            new HttpEntity<>(headers), String.class);
        assertThat(downloaded.getBody()).isEqualTo(rules);
        assertThat(downloaded.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).contains("encoding-determination-rules.json");
    }

    /**
     * Sends the rules as a multipart part named "payload".
     */
    private ResponseEntity<String> upload(String rules) {
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own. Overriding getFilename makes the part go
        // out as a file upload named rules.json rather than a plain form field.
        form.add("payload", new ByteArrayResource(rules.getBytes()) {
            @Override
            public String getFilename() {
                return "rules.json";
            }
        });
        return restTemplate.exchange("/api/encoding-determination-rules", HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
    }
}
