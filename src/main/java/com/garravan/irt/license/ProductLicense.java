/*
 * Holds the limits, periods and end dates of one product license, builds a text token from them
 * and checks the counts for consistency. An instance comes from one of three places: the JSON
 * creator constructor, createLicenseRequest (which leaves the security key null), or a copy of
 * another license with a new key and optionally a new id. Counts and periods are fixed at
 * construction. Only the end dates and the object license list can change afterwards, and
 * updateProductLicenseDates recomputes the dates from the periods and the current time. buildToken
 * writes one of two token layouts depending on the license model version, while
 * validateLicenseModel reports every bad count at once in a single exception.
 */
package com.garravan.irt.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.DeploymentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Lombok generates a public getter for every field, including the period getters that
 * updateProductLicenseDates passes as method references. Equals and hashCode are generated over
 * this class's fields, so they include the mutable end dates and the object license list.
 */
@Getter
@EqualsAndHashCode
public final class ProductLicense extends AbstractLicense {

    private final String licenseId;

    private final DeploymentType deploymentType;

    private final String webApplicationId;

    private final int maxNumberOfAgents;

    private final int maxNumberOfTrackedObjectVersions;

    private final int maxNumberOfTestingObjectLicenses;

    /**
     * End dates are not final because updateProductLicenseDates replaces them. The private Lombok
     * setters let the method references there write these dates without exposing setters outside
     * the class.
     */
    @Setter(AccessLevel.PRIVATE)
    private Date testingLicenseEndDate;

    /**
     * Period paired with testingLicenseEndDate. A value above zero lets updateProductLicenseDates
     * move that end date to today plus this many days, while zero or less leaves the date
     * untouched; the other period fields work the same way for their own dates.
     */
    private final int testingLicensePeriod;

    private final int maxNumberOfDevOpsObjectLicenses;

    private final int maxNumberOfDevelopmentTickets;

    @Setter(AccessLevel.PRIVATE)
    private Date devOpsLicenseEndDate;

    private final int devOpsLicensePeriod;

    @Setter(AccessLevel.PRIVATE)
    private Date replicationLicenseEndDate;

    private final int replicationLicensePeriod;

    @Setter(AccessLevel.PRIVATE)
    private Date documentationLicenseEndDate;

    private final int documentationLicensePeriod;

    private final int maxNumberOfMigrationObjectLicenses;

    private final int maxNumberOfMigrationTickets;

    @Setter(AccessLevel.PRIVATE)
    private Date migrationLicenseEndDate;

    private final int migrationLicensePeriod;

    private final int maxNumberOfSystemsForMonitoring;

    @Setter(AccessLevel.PRIVATE)
    private Date monitoringLicenseEndDate;

    private final int monitoringLicensePeriod;

    private final int maxNumberOfSystemsWithGitIntegration;

    @Setter(AccessLevel.PRIVATE)
    private Date gitIntegrationLicenseEndDate;

    private final int gitIntegrationLicensePeriod;

    @Setter(AccessLevel.PRIVATE)
    private Date piToCpiMigrationLicenseEndDate;

    private final int piToCpiMigrationLicensePeriod;

    /**
     * Only field with a public setter. It may be null until getObjectLicenses first runs, since no
     * constructor sets it.
     */
    @Setter
    private List<ObjectLicense> objectLicenses;

    /**
     * Factory for a license that has no security key yet: the arguments are forwarded positionally
     * to the JSON creator constructor, with null as the key. Most parameters are int or Date, so
     * swapping two of the same type still compiles silently; the order must match the
     * constructor's exactly.
     */
    public static ProductLicense createLicenseRequest(
        String licenseId,
        DeploymentType deploymentType,
        String webApplicationId,
        int maxNumberOfAgents,
        int maxNumberOfTrackedObjectVersions,
        int maxNumberTestingLicenses,
        Date testingLicenseEndDate,
        int testingLicensePeriod,
        int maxNumberOfDevOpsLicenses,
        int maxNumberOfDevelopmentTickets,
        Date devOpsLicenseEndDate,
        int devOpsLicensePeriod,
        Date replicationLicenseEndDate,
        int replicationLicensePeriod,
        Date documentationLicenseEndDate,
        int documentationLicensePeriod,
        int maxNumberOfMigrationLicenses,
        int maxNumberOfMigrationTickets,
        Date migrationLicenseEndDate,
        int migrationLicensePeriod,
        int maxNumberOfSystemsForMonitoring,
        Date monitoringLicenseEndDate,
        int monitoringLicensePeriod,
        int maxNumberOfSystemsWithGitIntegration,
        Date gitIntegrationLicenseEndDate,
        int gitIntegrationLicensePeriod,
        Date piToCpiMigrationLicenseEndDate,
        int piToCpiMigrationLicensePeriod
    ) {
        // The trailing null is the securityKey that the constructor hands to the superclass.
        return new ProductLicense(
            licenseId,
            deploymentType,
            webApplicationId,
            maxNumberOfAgents,
            maxNumberOfTrackedObjectVersions,
            maxNumberTestingLicenses,
            testingLicenseEndDate,
            testingLicensePeriod,
            maxNumberOfDevOpsLicenses,
            maxNumberOfDevelopmentTickets,
            devOpsLicenseEndDate,
            devOpsLicensePeriod,
            replicationLicenseEndDate,
            replicationLicensePeriod,
            documentationLicenseEndDate,
            documentationLicensePeriod,
            maxNumberOfMigrationLicenses,
            maxNumberOfMigrationTickets,
            migrationLicenseEndDate,
            migrationLicensePeriod,
            maxNumberOfSystemsForMonitoring,
            monitoringLicenseEndDate,
            monitoringLicensePeriod,
            maxNumberOfSystemsWithGitIntegration,
            gitIntegrationLicenseEndDate,
            gitIntegrationLicensePeriod,
            piToCpiMigrationLicenseEndDate,
            piToCpiMigrationLicensePeriod,
            null
        );
    }

    /**
     * Jackson builds instances through this constructor, matching each JSON property name to a
     * parameter. Under Jackson's default settings a missing int property arrives as 0 and a
     * missing date as null. The token and validation logic then treat these as a zero count or an
     * absent date.
     */
    @JsonCreator
    public ProductLicense(
        @JsonProperty("licenseId") String licenseId,
        @JsonProperty("deploymentType") DeploymentType deploymentType,
        @JsonProperty("webApplicationId") String webApplicationId,
        @JsonProperty("maxNumberOfAgents") int maxNumberOfAgents,
        @JsonProperty("maxNumberOfTrackedObjectVersions") int maxNumberOfTrackedObjectVersions,
        @JsonProperty("maxNumberOfTestingObjectLicenses") int maxNumberOfTestingObjectLicenses,
        @JsonProperty("testingLicenseEndDate") Date testingLicenseEndDate,
        @JsonProperty("testingLicensePeriod") int testingLicensePeriod,
        @JsonProperty("maxNumberOfDevOpsObjectLicenses") int maxNumberOfDevOpsObjectLicenses,
        @JsonProperty("maxNumberOfDevelopmentTickets") int maxNumberOfDevelopmentTickets,
        @JsonProperty("devOpsLicenseEndDate") Date devOpsLicenseEndDate,
        @JsonProperty("devOpsLicensePeriod") int devOpsLicensePeriod,
        @JsonProperty("replicationLicenseEndDate") Date replicationLicenseEndDate,
        @JsonProperty("replicationLicensePeriod") int replicationLicensePeriod,
        @JsonProperty("documentationLicenseEndDate") Date documentationLicenseEndDate,
        @JsonProperty("documentationLicensePeriod") int documentationLicensePeriod,
        @JsonProperty("maxNumberOfMigrationObjectLicenses") int maxNumberOfMigrationObjectLicenses,
        @JsonProperty("maxNumberOfMigrationTickets") int maxNumberOfMigrationTickets,
        @JsonProperty("migrationLicenseEndDate") Date migrationLicenseEndDate,
        @JsonProperty("migrationLicensePeriod") int migrationLicensePeriod,
        @JsonProperty("maxNumberOfSystemsForMonitoring") int maxNumberOfSystemsForMonitoring,
        @JsonProperty("monitoringLicenseEndDate") Date monitoringLicenseEndDate,
        @JsonProperty("monitoringLicensePeriod") int monitoringLicensePeriod,
        @JsonProperty("maxNumberOfSystemsWithGitIntegration") int maxNumberOfSystemsWithGitIntegration,
        @JsonProperty("gitIntegrationLicenseEndDate") Date gitIntegrationLicenseEndDate,
        @JsonProperty("gitIntegrationLicensePeriod") int gitIntegrationLicensePeriod,
        @JsonProperty("piToCpiMigrationLicenseEndDate") Date piToCpiMigrationLicenseEndDate,
        @JsonProperty("piToCpiMigrationLicensePeriod") int piToCpiMigrationLicensePeriod,
        @JsonProperty("securityKey") String securityKey) {
        // The security key goes to the superclass and every other value is stored as given.
        // Nothing here checks the values; that is left to validateLicenseModel.
        super(securityKey);
        this.licenseId = licenseId;
        this.deploymentType = deploymentType;
        this.webApplicationId = webApplicationId;
        this.maxNumberOfAgents = maxNumberOfAgents;
        this.maxNumberOfTrackedObjectVersions = maxNumberOfTrackedObjectVersions;
        this.maxNumberOfTestingObjectLicenses = maxNumberOfTestingObjectLicenses;
        // Date objects are stored by reference, not copied, so later changes to the caller's Date
        // show up in this license.
        this.testingLicenseEndDate = testingLicenseEndDate;
        this.testingLicensePeriod = testingLicensePeriod;
        this.maxNumberOfDevOpsObjectLicenses = maxNumberOfDevOpsObjectLicenses;
        this.maxNumberOfDevelopmentTickets = maxNumberOfDevelopmentTickets;
        this.devOpsLicenseEndDate = devOpsLicenseEndDate;
        this.devOpsLicensePeriod = devOpsLicensePeriod;
        this.replicationLicenseEndDate = replicationLicenseEndDate;
        this.replicationLicensePeriod = replicationLicensePeriod;
        this.documentationLicenseEndDate = documentationLicenseEndDate;
        this.documentationLicensePeriod = documentationLicensePeriod;
        this.maxNumberOfMigrationObjectLicenses = maxNumberOfMigrationObjectLicenses;
        this.maxNumberOfMigrationTickets = maxNumberOfMigrationTickets;
        this.migrationLicenseEndDate = migrationLicenseEndDate;
        this.migrationLicensePeriod = migrationLicensePeriod;
        this.maxNumberOfSystemsForMonitoring = maxNumberOfSystemsForMonitoring;
        this.monitoringLicenseEndDate = monitoringLicenseEndDate;
        this.monitoringLicensePeriod = monitoringLicensePeriod;
        this.maxNumberOfSystemsWithGitIntegration = maxNumberOfSystemsWithGitIntegration;
        this.gitIntegrationLicenseEndDate = gitIntegrationLicenseEndDate;
        this.gitIntegrationLicensePeriod = gitIntegrationLicensePeriod;
        this.piToCpiMigrationLicenseEndDate = piToCpiMigrationLicenseEndDate;
        this.piToCpiMigrationLicensePeriod = piToCpiMigrationLicensePeriod;
    }

    /**
     * Copy constructor that takes every limit, period and end date from the given license but sets
     * its own id and key. The dates are shared by reference with the source. objectLicenses is not
     * copied and stays null until getObjectLicenses creates an empty list.
     */
    public ProductLicense(ProductLicense productLicense, String licenseId, String securityKey) {
        super(securityKey);
        // The id comes from the argument, not the source, so the copy can differ from the source
        // only in id and key.
        this.licenseId = licenseId;
        this.deploymentType = productLicense.deploymentType;
        this.webApplicationId = productLicense.webApplicationId;
        this.maxNumberOfAgents = productLicense.maxNumberOfAgents;
        this.maxNumberOfTrackedObjectVersions = productLicense.maxNumberOfTrackedObjectVersions;
        this.maxNumberOfTestingObjectLicenses = productLicense.maxNumberOfTestingObjectLicenses;
        this.testingLicenseEndDate = productLicense.testingLicenseEndDate;
        this.testingLicensePeriod = productLicense.testingLicensePeriod;
        this.maxNumberOfDevOpsObjectLicenses = productLicense.maxNumberOfDevOpsObjectLicenses;
        this.maxNumberOfDevelopmentTickets = productLicense.maxNumberOfDevelopmentTickets;
        this.devOpsLicenseEndDate = productLicense.devOpsLicenseEndDate;
        this.devOpsLicensePeriod = productLicense.devOpsLicensePeriod;
        this.replicationLicenseEndDate = productLicense.replicationLicenseEndDate;
        this.replicationLicensePeriod = productLicense.replicationLicensePeriod;
        this.documentationLicenseEndDate = productLicense.documentationLicenseEndDate;
        this.documentationLicensePeriod = productLicense.documentationLicensePeriod;
        this.maxNumberOfMigrationObjectLicenses = productLicense.maxNumberOfMigrationObjectLicenses;
        this.maxNumberOfMigrationTickets = productLicense.maxNumberOfMigrationTickets;
        this.migrationLicenseEndDate = productLicense.migrationLicenseEndDate;
        this.migrationLicensePeriod = productLicense.migrationLicensePeriod;
        this.maxNumberOfSystemsForMonitoring = productLicense.maxNumberOfSystemsForMonitoring;
        this.monitoringLicenseEndDate = productLicense.monitoringLicenseEndDate;
        this.monitoringLicensePeriod = productLicense.monitoringLicensePeriod;
        this.maxNumberOfSystemsWithGitIntegration = productLicense.maxNumberOfSystemsWithGitIntegration;
        this.gitIntegrationLicenseEndDate = productLicense.gitIntegrationLicenseEndDate;
        this.gitIntegrationLicensePeriod = productLicense.gitIntegrationLicensePeriod;
        this.piToCpiMigrationLicenseEndDate = productLicense.piToCpiMigrationLicenseEndDate;
        this.piToCpiMigrationLicensePeriod = productLicense.piToCpiMigrationLicensePeriod;
    }

    /**
     * Keeps the source's id and replaces only the key, by delegating to the three-argument copy
     * constructor. A null source throws NullPointerException at getLicenseId, before anything is
     * assigned.
     */
    public ProductLicense(ProductLicense productLicense, String securityKey) {
        this(productLicense, productLicense.getLicenseId(), securityKey);
    }

    /**
     * Because this getter is written by hand, Lombok does not generate one. On first access it
     * creates and stores an empty ArrayList, and it does so again after setObjectLicenses(null).
     * Callers therefore always get a non-null list that the license keeps, so items they add
     * become part of it.
     */
    public List<ObjectLicense> getObjectLicenses() {
        if (objectLicenses == null) {
            this.objectLicenses = new ArrayList<>();
        }
        return objectLicenses;
    }

    /**
     * Appends this license's fields to the caller's builder rather than returning a string, so the
     * caller decides what comes before and after. A null model version, or one that compares below
     * V5_0, selects the legacy layout; V5_0 and later select the labelled layout.
     */
    @Override
    public void buildToken(StringBuilder token, LicenseModelVersion licenseModelVersion) {
        // Stays null when no model version is given, and the check below treats that the same as a
        // version older than V5_0.
        ComparableVersion comparableVersion = null;
        if (licenseModelVersion != null) {
            comparableVersion = new ComparableVersion(licenseModelVersion.getVersion());
        }
        // ComparableVersion orders version strings by their numeric parts, so for example 4.10
        // sorts after 4.9 and 5.0.1 after 5.0.
        ComparableVersion version50 = new ComparableVersion(LicenseModelVersion.V5_0.getVersion());
        if (comparableVersion != null && comparableVersion.compareTo(version50) >= 0) {
            // Labelled layout: each field is written as name:value; in a fixed order. The enum and
            // any null string are rendered through String.valueOf, so a null licenseId appears as
            // licenseId:null;. For example, licenseId L1 with 10 agents gives
            // licenseId:L1;deploymentType:…;webApplicationId:…;maxNumberOfAgents:10; and so on.
            // Any change to the order, labels or conditions changes the token produced for the
            // same data.
            token.append("licenseId:").append(licenseId).append(";")
                .append("deploymentType:").append(deploymentType).append(";")
                .append("webApplicationId:").append(webApplicationId).append(";")
                .append("maxNumberOfAgents:").append(maxNumberOfAgents).append(";")
                .append("maxNumberOfTrackedObjectVersions:").append(maxNumberOfTrackedObjectVersions).append(";")
                .append("maxNumberOfTestingObjectLicenses:").append(maxNumberOfTestingObjectLicenses).append(";")
                .append("maxNumberOfDevOpsObjectLicenses:").append(maxNumberOfDevOpsObjectLicenses).append(";")
                .append("maxNumberOfMigrationObjectLicenses:").append(maxNumberOfMigrationObjectLicenses).append(";")
                .append("maxNumberOfDevelopmentTickets:").append(maxNumberOfDevelopmentTickets).append(";")
                .append("maxNumberOfMigrationTickets:").append(maxNumberOfMigrationTickets).append(";")
                .append("maxNumberOfSystemsForMonitoring:").append(maxNumberOfSystemsForMonitoring).append(";")
                .append("maxNumberOfSystemsWithGitIntegration:").append(maxNumberOfSystemsWithGitIntegration).append(";");
            // End dates follow the counts and each is optional. A date is written only when it is
            // non-null, and the testing, DevOps and migration dates also need that feature's
            // object license count above zero. A date left on one of those features while its
            // count is zero has no effect on the token.
            if (maxNumberOfTestingObjectLicenses > 0 && testingLicenseEndDate != null) {
                token.append("testingLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(testingLicenseEndDate)).append(";");
            }
            if (maxNumberOfDevOpsObjectLicenses > 0 && devOpsLicenseEndDate != null) {
                token.append("devOpsLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(devOpsLicenseEndDate)).append(";");
            }
            if (maxNumberOfMigrationObjectLicenses > 0 && migrationLicenseEndDate != null) {
                token.append("migrationLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(migrationLicenseEndDate)).append(";");
            }
            // Monitoring, Git integration, replication and documentation dates depend only on
            // being non-null, regardless of any count.
            if (monitoringLicenseEndDate != null) {
                token.append("monitoringLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(monitoringLicenseEndDate)).append(";");
            }
            if (gitIntegrationLicenseEndDate != null) {
                token.append("gitIntegrationLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(gitIntegrationLicenseEndDate)).append(";");
            }
            if (maxNumberOfTestingObjectLicenses > 0 && piToCpiMigrationLicenseEndDate != null) {
                token.append("piToCpiMigrationLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(piToCpiMigrationLicenseEndDate)).append(";");
            }
            if (replicationLicenseEndDate != null) {
                token.append("replicationLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(replicationLicenseEndDate)).append(";");
            }
            if (documentationLicenseEndDate != null) {
                token.append("documentationLicenseEndDate:").append(LICENSE_DATE_FORMAT.format(documentationLicenseEndDate)).append(";");
            }
        } else {
            // Legacy layout: the same values in the same order, concatenated with no labels or
            // separators. For instance, 10 agents followed by 5 tracked object versions appear as
            // …105…. The dates it writes use the same LICENSE_DATE_FORMAT and the same conditions
            // as in the labelled layout.
            token.append(licenseId)
                .append(deploymentType)
                .append(webApplicationId)
                .append(maxNumberOfAgents)
                .append(maxNumberOfTrackedObjectVersions)
                .append(maxNumberOfTestingObjectLicenses)
                .append(maxNumberOfDevOpsObjectLicenses)
                .append(maxNumberOfMigrationObjectLicenses)
                .append(maxNumberOfDevelopmentTickets)
                .append(maxNumberOfMigrationTickets)
                .append(maxNumberOfSystemsForMonitoring)
                .append(maxNumberOfSystemsWithGitIntegration);
            if (maxNumberOfTestingObjectLicenses > 0 && testingLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(testingLicenseEndDate));
            }
            if (maxNumberOfDevOpsObjectLicenses > 0 && devOpsLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(devOpsLicenseEndDate));
            }
            if (maxNumberOfMigrationObjectLicenses > 0 && migrationLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(migrationLicenseEndDate));
            }
            if (monitoringLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(monitoringLicenseEndDate));
            }
            if (gitIntegrationLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(gitIntegrationLicenseEndDate));
            }
            if (maxNumberOfTestingObjectLicenses > 0 && piToCpiMigrationLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(piToCpiMigrationLicenseEndDate));
            }
            if (replicationLicenseEndDate != null) {
                token.append(LICENSE_DATE_FORMAT.format(replicationLicenseEndDate));
            }
        }
    }

    /**
     * Runs every check before failing, so one call reports all problems. The messages are joined
     * with newlines into a single IllegalArgumentException, and a valid license returns normally.
     * Dates and periods are not examined here.
     */
    @Override
    public void validateLicenseModel() {
        List<String> validationErrors = new ArrayList<>();

        addErrorToListIf(StringUtils.isBlank(licenseId), "License Id must be not blank!", validationErrors);
        addErrorToListIf(StringUtils.isBlank(webApplicationId), "Web Application Id must be not blank!", validationErrors);
        // Agents, tracked object versions and both ticket limits accept -1 as well as zero and
        // above. The object license and system counts must be zero or more. For example, agents -1
        // passes but -2 adds an error.
        addErrorToListIf(maxNumberOfAgents < -1, "Max number of Agents must be integer value >= -1!", validationErrors);
        addErrorToListIf(maxNumberOfTrackedObjectVersions < -1, "Max number of Tracked object versions must be integer value >= -1!", validationErrors);
        addErrorToListIf(maxNumberOfTestingObjectLicenses < 0, "Max number of Testing licenses must be integer value >= 0!", validationErrors);
        addErrorToListIf(maxNumberOfDevOpsObjectLicenses < 0, "Max number of DevOps licenses must be integer value >= 0!", validationErrors);
        addErrorToListIf(maxNumberOfDevelopmentTickets < -1, "Max number of development tickets must be integer value >= -1!", validationErrors);
        addErrorToListIf(maxNumberOfMigrationObjectLicenses < 0, "Max number of Migration licenses must be integer value >= 0!", validationErrors);
        addErrorToListIf(maxNumberOfMigrationTickets < -1, "Max number of migration tickets must be integer value >= -1!", validationErrors);
        addErrorToListIf(maxNumberOfSystemsForMonitoring < 0, "Max number of systems for monitoring must be integer value >= 0!", validationErrors);
        // A systems count may not exceed the agent count, except when agents is -1, which lifts
        // this comparison. Agents 5 with monitoring 6 fails, while agents -1 with monitoring 100
        // passes. The separate non-negative checks still apply, so monitoring -3 fails either way.
        addErrorToListIf(maxNumberOfSystemsForMonitoring > maxNumberOfAgents && maxNumberOfAgents != -1, "Max number of systems for monitoring can't be greater than max number of agents!", validationErrors);
        addErrorToListIf(maxNumberOfSystemsWithGitIntegration < 0, "Max number of systems with Git integration must be integer value >= 0!", validationErrors);
        addErrorToListIf(maxNumberOfSystemsWithGitIntegration > maxNumberOfAgents && maxNumberOfAgents != -1, "Max number of systems with Git integration can't be greater than max number of agents!", validationErrors);

        if (!validationErrors.isEmpty()) {
            // Example: a blank licenseId together with 5 agents and 6 Git systems gives a two-line
            // message. The first line is License Id must be not blank! and the second is the Git
            // integration message.
            throw new IllegalArgumentException(StringUtils.join(validationErrors, "\n"));
        }
    }

    /**
     * Recomputes each of the eight end dates from its own period, relative to the current time and
     * independently of the others. A feature whose period is zero or less keeps its existing date.
     * Calling this again moves only the dates whose period is positive, each to a fresh
     * today-plus-period.
     */
    public void updateProductLicenseDates() {
        updateProductLicenseDate(ProductLicense::getTestingLicensePeriod, ProductLicense::setTestingLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getDevOpsLicensePeriod, ProductLicense::setDevOpsLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getReplicationLicensePeriod, ProductLicense::setReplicationLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getDocumentationLicensePeriod, ProductLicense::setDocumentationLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getMigrationLicensePeriod, ProductLicense::setMigrationLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getMonitoringLicensePeriod, ProductLicense::setMonitoringLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getGitIntegrationLicensePeriod, ProductLicense::setGitIntegrationLicenseEndDate);
        updateProductLicenseDate(ProductLicense::getPiToCpiMigrationLicensePeriod, ProductLicense::setPiToCpiMigrationLicenseEndDate);
    }

    /**
     * Shared step for one feature: the getter reads the period from this license and the setter
     * writes the new end date back to it.
     */
    private void updateProductLicenseDate(Function<ProductLicense, Integer> getterFunction, BiConsumer<ProductLicense, Date> setterFunction) {
        Integer period = getterFunction.apply(this);
        // A zero or negative period leaves the stored end date, including a null one, as it was.
        if (period != null && period > 0) {
            // DateUtils.addDays returns a new Date and keeps the time of day. A period of 30 run
            // at 14:00 on the 1st of a 31-day month yields 14:00 on the 31st.
            Date newDate = DateUtils.addDays(new Date(), period);
            setterFunction.accept(this, newDate);
        }
    }
}
