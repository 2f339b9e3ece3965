/*
 * Tests /api/logs as the super user. The hierarchy lists irt.log as a file, and a download posts
 * the file name as JSON and gets the file back zipped as an attachment. A name pointing outside
 * the logs folder is refused. The download helper adds a JSON content type and accepts any media
 * type, so the same call can be read as bytes or as an error string.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class LogsControllerTest extends AbstractApplicationTest {

    @Test
    void listsAndDownloadsTheLogFiles() throws IOException {
        HttpHeaders headers = logInAsSuperUser();
        ResponseEntity<String> hierarchy = restTemplate.exchange(
            "/api/logs/hierarchy", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(hierarchy.getBody()).contains("\"fullName\":\"irt.log\"", "\"fileType\":\"FILE\"");

        // Read as bytes because the reply is a zip archive.
        ResponseEntity<byte[]> download = download(headers, "irt.log", byte[].class);

        // The attachment name is the requested file name with .zip added.
        assertThat(download.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment; filename=\"irt.log.zip\"");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.getBody()))) {
            assertThat(zip.getNextEntry().getName()).isEqualTo("irt.log");
            assertThat(zip.readAllBytes()).isNotEmpty();
        }
    }

    @Test
    void refusesFilesOutsideTheLogsFolder() {
        // A relative path to a file above the logs folder is reported as not existing, with status
        // 500.
        ResponseEntity<String> response = download(logInAsSuperUser(), "../pom.xml", String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(response.getBody()).contains("'../pom.xml' file does not exist");
    }

    private <T> ResponseEntity<T> download(HttpHeaders headers, String fileName, Class<T> type) {
        HttpHeaders requestHeaders = new HttpHeaders(headers);
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // MediaType.ALL lets the same request accept both the zip and the JSON error body.
        requestHeaders.setAccept(List.of(MediaType.ALL));
        return restTemplate.exchange("/api/logs/download", HttpMethod.POST,
            new HttpEntity<>(Map.of("fileName", fileName), requestHeaders), type);
    }
}
