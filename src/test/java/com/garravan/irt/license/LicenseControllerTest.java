/*
 * Drives the license REST endpoints under /api/license as a super user while no license is stored.
 * Reads return a null product license marked invalid. Saving signed data, syncing, requesting
 * object licenses and validating are all refused with status 500 and a message that names the
 * reason. Every request goes through call, which logs in again and picks the content type from the
 * body. Every refusal is checked by assertRefused, which looks at both the status and the message
 * text.
 */
package com.garravan.irt.license;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class LicenseControllerTest extends AbstractApplicationTest {

    /**
     * Base64 text of a 256-byte array, so the securityKey fields of the signed bodies below have a
     * well-formed key value.
     */
    private static final String FAKE_KEY = Base64.getEncoder().encodeToString(new byte[256]);

    private ResponseEntity<String> call(HttpMethod method, String path, String body) {
        HttpHeaders headers = logInAsSuperUser();
        // Only a body that opens as a JSON array whose first object starts with objectName is sent
        // as JSON. Every other body goes as text/plain, including the signed license JSON and a
        // null body. For example, the /request-object-licenses list goes as JSON while the /sync
        // body "L1" is plain text.
        headers.setContentType(body != null && body.startsWith("[{\"objectName") ? MediaType.APPLICATION_JSON : MediaType.TEXT_PLAIN);
        return restTemplate.exchange("/api/license" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    private void assertRefused(ResponseEntity<String> response, String message) {
        // Refusals surface as 500 rather than a 4xx status, so the message in the body is what
        // tells them apart.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(response.getBody()).contains(message);
    }

    @Test
    void licenseIsReadAndNotValidWithoutOne() {
        ResponseEntity<String> response = call(HttpMethod.GET, "", null);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).contains("\"productLicense\":null").contains("\"valid\":false");
    }

    @Test
    void signedDataNotSignedWithTheProgramKeyIsRefused() {
        assertRefused(call(HttpMethod.POST, "/save-signed-license-data",
                "{\"licenseId\":\"L1\",\"deploymentType\":\"ON_PREMISE\",\"webApplicationId\":\"w\",\"maxNumberOfAgents\":-1,"
                    + "\"documentationLicenseEndDate\":4102444800000,\"securityKey\":\"" + FAKE_KEY + "\"}"),
            "The license is not valid");
        // The array form of signed data holds object licenses and is refused with its own message.
        assertRefused(call(HttpMethod.POST, "/save-signed-license-data",
                "[{\"licenseId\":\"L1\",\"systemId\":\"S1\",\"objectHash\":\"H1\",\"securityKey\":\"" + FAKE_KEY + "\"}]"),
            "Provided object licenses are not valid");

        // Neither refused save leaves a product license behind.
        assertThat(call(HttpMethod.GET, "", null).getBody()).contains("\"productLicense\":null");
    }

    @Test
    void syncAndRequestThroughTheRefusingLicenseServerFail() {
        // The license server in this setup answers 403, and that status is carried into the error
        // message.
        assertRefused(call(HttpMethod.POST, "/sync", "L1"), "The license server refused the request (HTTP 403)");
        // Even a request for a testing object license is refused while there is no product
        // license.
        assertRefused(call(HttpMethod.POST, "/request-object-licenses", "[{\"objectName\":\"flow\",\"systemId\":\"S1\",\"testing\":true}]"),
            "There is no license");
    }

    @Test
    void validateEndpointsRefuseWithoutLicense() {
        assertRefused(call(HttpMethod.POST, "/validate-devops-or-documentation-license", null), "There is no license");
        assertRefused(call(HttpMethod.POST, "/validate-pi-to-cpi-migration-or-documentation-license", null), "There is no license");
    }
}
