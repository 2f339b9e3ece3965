/*
 * Checks ProductLicense on its own: key validation without a key, the signing token under model
 * V5_0 and under no model, model validation that collects every error, date refresh, and the
 * object license list. The license helper builds every case through the long constructor. It
 * varies only the id, agent limit, testing licenses, monitoring systems, testing period and key.
 * Both dated fields are set to END_DATE, and the remaining arguments are zero or null.
 */
package com.garravan.irt.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.common.model.enumeration.DeploymentType;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

class ProductLicenseTest {

    private static final Date END_DATE = new Date(1_700_000_000_000L); // 2023-11-14 GMT

    private static ProductLicense license(String licenseId, int agents, int testingLicenses, int monitoringSystems,
                                          int testingPeriod, String securityKey) {
        // The fifth argument, 100, is fixed for every case and shows up after the agent count in
        // the legacy token below.
        return new ProductLicense(licenseId, DeploymentType.ON_PREMISE, "web-app", agents, 100, testingLicenses, END_DATE, testingPeriod,
            0, 0, null, 0, null, 0, null, 0, 0, 0, null, 0, monitoringSystems, END_DATE, 0, 0, null, 0, null, 0, securityKey);
    }

    @Test
    void licenseWithoutSecurityKeyCannotBeValidated() {
        // A missing key does not simply make validation return false; the failure surfaces as a
        // RuntimeException with this message prefix.
        assertThatThrownBy(() -> license("L1", 5, 2, 1, 0, null).validateLicenseKey(null, "salt", LicenseModelVersion.V5_0))
            .isInstanceOf(RuntimeException.class)
            .hasMessageStartingWith("Couldn't validate license key");
    }

    @Test
    void tokenOfModel50LabelsValuesAndSkipsTestingDateWithoutTestingLicenses() {
        StringBuilder withTesting = new StringBuilder();
        license("L1", 5, 2, 1, 0, null).buildToken(withTesting, LicenseModelVersion.V5_0);
        StringBuilder withoutTesting = new StringBuilder();
        license("L1", 5, 0, 1, 0, null).buildToken(withoutTesting, LicenseModelVersion.V5_0);

        // In V5_0 each value is written as label:value; in field order, and dates are written
        // day-only as yyyy-MM-dd.
        assertThat(withTesting.toString())
            .startsWith("licenseId:L1;deploymentType:ON_PREMISE;webApplicationId:web-app;maxNumberOfAgents:5;")
            .contains("testingLicenseEndDate:2023-11-14;", "monitoringLicenseEndDate:2023-11-14;");
        // With zero testing licenses the testing end date is left out of the token, while the
        // monitoring end date stays in.
        assertThat(withoutTesting.toString()).doesNotContain("testingLicenseEndDate").contains("monitoringLicenseEndDate");
    }

    @Test
    void tokenWithoutModelVersionUsesLegacyUnlabelledLayout() {
        StringBuilder token = new StringBuilder();
        license("L1", 5, 2, 1, 0, null).buildToken(token, null);

        // Without a model version the values are joined unlabelled in field order, for example L1,
        // ON_PREMISE, web-app, 5 and 100. The two end dates come last, both 2023-11-14.
        assertThat(token.toString()).isEqualTo("L1ON_PREMISEweb-app51002000010" + "2023-11-142023-11-14");
    }

    @Test
    void modelValidationReportsAllErrorsAtOnce() {
        // Agents at -2 fall below -1, and testing at -1 falls below 0. Because 0 is greater than
        // -2, the monitoring and Git integration counts of 0 also trip the two "greater than
        // agents" rules. That makes five errors in one message, one per line.
        assertThatThrownBy(() -> license(" ", -2, -1, 0, 0, null).validateLicenseModel())
            .isInstanceOf(IllegalArgumentException.class)
            .hasMessage("License Id must be not blank!\n"
                + "Max number of Agents must be integer value >= -1!\n"
                + "Max number of Testing licenses must be integer value >= 0!\n"
                + "Max number of systems for monitoring can't be greater than max number of agents!\n"
                + "Max number of systems with Git integration can't be greater than max number of agents!");
    }

    @Test
    void monitoredSystemsMayExceedAgentsOnlyWhenAgentsAreUnlimited() {
        // Five monitored systems over three agents is refused. An agent limit of -1 means
        // unlimited, so the same five are accepted.
        assertThatThrownBy(() -> license("L1", 3, 0, 5, 0, null).validateLicenseModel())
            .hasMessage("Max number of systems for monitoring can't be greater than max number of agents!");
        license("L1", -1, 0, 5, 0, null).validateLicenseModel();
    }

    @Test
    void updatingDatesRestartsOnlyPositivePeriodsFromNow() {
        // A testing period of 30.
        ProductLicense license = license("L1", 5, 2, 1, 30, null);

        license.updateProductLicenseDates();

        // The positive testing period restarts the testing end date 30 days from now, within a
        // 60-second tolerance for the run time. The monitoring period of 0 leaves END_DATE
        // untouched.
        assertThat(license.getTestingLicenseEndDate()).isCloseTo(DateUtils.addDays(new Date(), 30), 60_000);
        assertThat(license.getMonitoringLicenseEndDate()).isEqualTo(END_DATE);
    }

    @Test
    void objectLicensesAreNeverNullAndNotCopiedWithNewKey() {
        ProductLicense license = license("L1", 5, 2, 1, 0, null);
        // Setting the list to null still leaves a list that getObjectLicenses returns and that
        // accepts additions.
        license.setObjectLicenses(null);
        license.getObjectLicenses().add(ObjectLicense.createLicenseRequest("L1", "S1", "H1", true, false, false));

        assertThat(license.getObjectLicenses()).hasSize(1);
        // The copy with a new id and key starts without the source's object licenses.
        assertThat(new ProductLicense(license, "L2", "key").getObjectLicenses()).isEmpty();
    }
}
