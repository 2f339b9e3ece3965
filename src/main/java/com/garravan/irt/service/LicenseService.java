/*
 * Declares the licence checks other services call; LicensePersistenceService calls validateLicense
 * before storing a product licence and validateObjectLicenses on object licences fetched from the
 * licence server.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;

import java.util.List;
import java.util.Set;

/**
 * Checks an organization's licence. The validate...EndDate methods throw LicenseException when the
 * licence is missing, not signed with the program's key, or the feature's end date has passed; the
 * ones with throwException return false instead when it is false.
 */
public interface LicenseService {

    /**
     * A false result makes saveProductLicenseByModel throw LicenseException, so nothing is stored.
     */
    boolean validateLicense(IrtLicense irtLicense);

    /**
     * syncLicense passes LicenseModelVersion.getLatestVersion() and refuses to save the list when
     * this returns false.
     */
    boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion);

    void validateTestingLicenseEndDate(String organizationId, boolean batchMode);

    void validateMonitoringLicenseEndDate(String organizationId, boolean batchMode);

    void validateNumberOfSystemsForMonitoring(int numberOfSystems, String organizationId, boolean batchMode);

    void validateRecordingCreation(String organizationId, Set<Platform> platforms, boolean batchMode);

    boolean validateDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode);

    boolean validateDevOpsOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode);

    boolean validatePiToCpiMigrationOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode);
}
