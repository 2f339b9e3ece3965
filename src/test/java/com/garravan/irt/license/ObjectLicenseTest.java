/*
 * Checks ObjectLicense's signing token, equality and model validation, all against one license
 * request built from L1, S1, H1 and three flags.
 */
package com.garravan.irt.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class ObjectLicenseTest {

    private final ObjectLicense request = ObjectLicense.createLicenseRequest("L1", "S1", "H1", true, false, true);

    @Test
    void tokenJoinsFieldsInFixedOrder() {
        StringBuilder token = new StringBuilder();
        request.buildToken(token, LicenseModelVersion.V5_0);

        // The fields are concatenated with no labels or separators, and the booleans are written
        // as true and false. This differs from ProductLicense's labelled V5_0 layout.
        assertThat(token.toString()).isEqualTo("L1S1H1truefalsetrue");
    }

    @Test
    void equalityIgnoresSecurityKey() {
        // Wrapping the request with a key still compares equal to the keyless request.
        assertThat(new ObjectLicense(request, "key")).isEqualTo(request);
    }

    @Test
    void modelValidationListsEveryBlankField() {
        // An empty id and a null hash both count as blank, and their two errors come back
        // together, joined by a newline.
        assertThatThrownBy(() -> ObjectLicense.createLicenseRequest("", "S1", null, false, false, false).validateLicenseModel())
            .isInstanceOf(IllegalArgumentException.class)
            .hasMessage("License Id must be not blank!\nObject Hash must be not blank!");
        // The complete request passes without throwing.
        request.validateLicenseModel();
    }
}
