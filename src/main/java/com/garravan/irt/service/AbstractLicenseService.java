/*
 * Checks whether an organization's stored licence is genuine and covers a feature. Subclasses
 * supply the Base64 RSA public key, the salt and whether the deployment is on-premise; the key is
 * parsed once in the constructor. Every feature check first goes through getValidProductLicense,
 * which loads the licence and rejects it when it is missing or invalid, then compares one or more
 * end dates or a limit. Failures surface as LicenseException, except in the validateAnyEndDate
 * callers, where throwException false turns them into a false result.
 */
package com.garravan.irt.service;

import com.garravan.irt.changetracking.TrackedObjectsHierarchyService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Verifies the stored licence with the variant's public key and salt, then checks the feature's end
 * date or limit.
 */
@Slf4j
public abstract class AbstractLicenseService implements LicenseService {

    protected final TrackedObjectDao trackedObjectDao;
    protected final ConsumerDao consumerDao;
    protected final AgentDao agentDao;
    protected final LicensePersistenceService licensePersistenceService;
    protected final TrackedObjectsHierarchyService trackedObjectsHierarchyService;
    protected final IntegrationObjectService integrationObjectService;
    protected final LandscapeSearchService landscapeSearchService;
    protected final AutolicensingService autolicensingService;
    protected final PropertyDao propertyDao;

    /**
     * Parsed once from getPublicKey and reused for every signature check of product and object
     * licences.
     */
    private final PublicKey publicKey;

    protected AbstractLicenseService(TrackedObjectDao trackedObjectDao,
                                     ConsumerDao consumerDao,
                                     AgentDao agentDao,
                                     LicensePersistenceService licensePersistenceService,
                                     TrackedObjectsHierarchyService trackedObjectsHierarchyService,
                                     IntegrationObjectService integrationObjectService,
                                     LandscapeSearchService landscapeSearchService,
                                     AutolicensingService autolicensingService,
                                     PropertyDao propertyDao) throws Exception {
        this.trackedObjectDao = trackedObjectDao;
        this.consumerDao = consumerDao;
        this.agentDao = agentDao;
        this.licensePersistenceService = licensePersistenceService;
        this.trackedObjectsHierarchyService = trackedObjectsHierarchyService;
        this.integrationObjectService = integrationObjectService;
        this.landscapeSearchService = landscapeSearchService;
        this.autolicensingService = autolicensingService;
        this.propertyDao = propertyDao;
        // getPublicKey runs while this constructor runs, before any subclass field is assigned, so
        // its value must not depend on subclass instance state. Bad Base64, or a key that is not
        // X.509 RSA, makes construction fail.
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(getPublicKey())));
    }

    /**
     * Passed with the public key to every validateLicenseKey call; a product licence and its
     * object licences are verified with the same salt.
     */
    protected abstract String getLicenseSalt();

    protected abstract String getPublicKey();

    /**
     * true maps to DeploymentType.ON_PREMISE and false to CLOUD; a licence issued for the other
     * type is rejected.
     */
    protected abstract boolean isOnPremise();

    /**
     * Valid when there is a product licence of this deployment type whose model is sound and whose
     * security key is the program key's signature, and all its object licences are valid too.
     */
    @Override
    public boolean validateLicense(IrtLicense irtLicense) {
        // A null licence and a licence without a product part both end as false, without a log
        // line.
        ProductLicense productLicense = irtLicense == null ? null : irtLicense.getProductLicense();
        if (productLicense == null) {
            return false;
        }
        DeploymentType deploymentType = isOnPremise() ? DeploymentType.ON_PREMISE : DeploymentType.CLOUD;
        try {
            // Any RuntimeException from the model check or the key checks is caught below and
            // becomes false with a warning. The && chain short-circuits: a CLOUD licence seen by
            // an on-premise subclass returns false without its signature being verified, and
            // object licences are checked only after the product key passes.
            productLicense.validateLicenseModel();
            return deploymentType == productLicense.getDeploymentType()
                && productLicense.validateLicenseKey(publicKey, getLicenseSalt(), LicenseModelVersion.getLatestVersion())
                && validateObjectLicenses(productLicense.getObjectLicenses(), LicenseModelVersion.getLatestVersion());
        } catch (RuntimeException ex) {
            log.warn("License {} is not valid: {}", productLicense.getLicenseId(), ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion) {
        try {
            // An empty list is valid. A null list throws inside the try and so also ends as false.
            // The first object licence whose key does not verify stops the loop.
            for (ObjectLicense objectLicense : objectLicenses) {
                objectLicense.validateLicenseModel();
                if (!objectLicense.validateLicenseKey(publicKey, getLicenseSalt(), licenseModelVersion)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException ex) {
            log.warn("Object licenses are not valid: {}", ex.getMessage());
            return false;
        }
    }

    @Override
    public void validateTestingLicenseEndDate(String organizationId, boolean batchMode) {
        // Throws LicenseException when the licence is absent or invalid, or when the testing end
        // date is missing or not in the future.
        validateEndDate(getValidProductLicense(organizationId, batchMode), ProductLicense::getTestingLicenseEndDate, "Testing");
    }

    @Override
    public void validateMonitoringLicenseEndDate(String organizationId, boolean batchMode) {
        // Same rule as the testing check, applied to the monitoring end date.
        validateEndDate(getValidProductLicense(organizationId, batchMode), ProductLicense::getMonitoringLicenseEndDate, "Monitoring");
    }

    @Override
    public void validateNumberOfSystemsForMonitoring(int numberOfSystems, String organizationId, boolean batchMode) {
        int maxNumberOfSystems = getValidProductLicense(organizationId, batchMode).getMaxNumberOfSystemsForMonitoring();
        // Equal counts are allowed: with a maximum of 5, requesting 5 systems passes and 6 throws.
        if (numberOfSystems > maxNumberOfSystems) {
            throw new LicenseException(String.format("Your license allows monitoring of %d systems, %d are requested", maxNumberOfSystems, numberOfSystems));
        }
    }

    /**
     * Recording needs a testing licence that has not expired, and the organization's agents must
     * stay within the licensed number (-1: no limit).
     */
    @Override
    public void validateRecordingCreation(String organizationId, Set<Platform> platforms, boolean batchMode) {
        ProductLicense productLicense = getValidProductLicense(organizationId, batchMode);
        // The end date is checked before the agent count, so an expired testing licence is
        // reported even when the agent limit is also exceeded.
        validateEndDate(productLicense, ProductLicense::getTestingLicenseEndDate, "Testing");
        // Counts every agent of the organization whatever its platform; the platforms only appear
        // in the error text.
        int numberOfAgents = agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode).size();
        // With a maximum of 3, three agents pass and four throw; -1 skips the comparison.
        if (productLicense.getMaxNumberOfAgents() != -1 && numberOfAgents > productLicense.getMaxNumberOfAgents()) {
            throw new LicenseException(String.format("Recording for %s is not allowed: your license allows %d agents, there are %d",
                platforms, productLicense.getMaxNumberOfAgents(), numberOfAgents));
        }
    }

    @Override
    public boolean validateDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode) {
        return validateAnyEndDate(organizationId, throwException, batchMode, "Documentation", ProductLicense::getDocumentationLicenseEndDate);
    }

    @Override
    public boolean validateDevOpsOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode) {
        // Getters are tried in order, so DevOps is checked before Documentation; either one still
        // running is enough.
        return validateAnyEndDate(organizationId, throwException, batchMode, "DevOps or Documentation",
            ProductLicense::getDevOpsLicenseEndDate, ProductLicense::getDocumentationLicenseEndDate);
    }

    @Override
    public boolean validatePiToCpiMigrationOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode) {
        return validateAnyEndDate(organizationId, throwException, batchMode, "PI to CPI Migration or Documentation",
            ProductLicense::getPiToCpiMigrationLicenseEndDate, ProductLicense::getDocumentationLicenseEndDate);
    }

    @SafeVarargs
    private boolean validateAnyEndDate(String organizationId, boolean throwException, boolean batchMode, String licenseName,
                                       Function<ProductLicense, Date>... endDateGetters) {
        // The exception thrown at the end of this try is caught by the same method, so a missing,
        // invalid or expired licence follows one path. It is rethrown when throwException is set
        // and gives false otherwise. Exceptions other than LicenseException pass through.
        try {
            ProductLicense productLicense = getValidProductLicense(organizationId, batchMode);
            for (Function<ProductLicense, Date> endDateGetter : endDateGetters) {
                // Suppose DevOps ended yesterday and Documentation ends next month: the first
                // getter fails and the second returns true.
                if (isNotExpired(endDateGetter.apply(productLicense))) {
                    return true;
                }
            }
            // Reached only when every getter gives null or a date not after now.
            throw new LicenseException(String.format("%s license has expired or is not part of your license", licenseName));
        } catch (LicenseException ex) {
            if (throwException) {
                throw ex;
            }
            return false;
        }
    }

    private ProductLicense getValidProductLicense(String organizationId, boolean batchMode) {
        // Presence is tested before validateLicense so that a missing licence gets its own message
        // instead of the generic invalid one.
        IrtLicense irtLicense = licensePersistenceService.getIrtLicenseByOrganizationId(organizationId, true, batchMode);
        if (irtLicense.getProductLicense() == null) {
            throw new LicenseException("There is no license. Please request and save a license");
        }
        if (!validateLicense(irtLicense)) {
            throw new LicenseException("The license is not valid");
        }
        return irtLicense.getProductLicense();
    }

    private void validateEndDate(ProductLicense productLicense, Function<ProductLicense, Date> endDateGetter, String licenseName) {
        // A null end date means the feature is not in the licence and is treated like an expired
        // one.
        if (!isNotExpired(endDateGetter.apply(productLicense))) {
            throw new LicenseException(String.format("%s license has expired or is not part of your license", licenseName));
        }
    }

    private static boolean isNotExpired(Date endDate) {
        // Strictly after the current time, so an end date equal to now already counts as expired.
        return endDate != null && endDate.after(new Date());
    }
}
