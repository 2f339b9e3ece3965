/*
 * Registers the on-premise variant of the license service under the bean name licenseService. All
 * collaborators are passed unchanged to AbstractLicenseService, which holds the license logic.
 * This class only supplies fixed values through three overrides: the salt, the public key, and an
 * on-premise flag set to true.
 */
package com.garravan.irt.service;

import com.garravan.irt.changetracking.TrackedObjectsHierarchyService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service("licenseService")
@Slf4j
public class OnPremiseLicenseService extends AbstractLicenseService {

    /**
     * Returned unchanged by getPublicKey; how it is interpreted is up to the base class.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3VICOCc3R7KG7wZitMVv12QpgITIRAAst7t02L43Qf74dWwoiEs/UTWJv38QSfyihbXrHVh/By+0PLrGfkvwFZzoNTzMR1+GLGufF7NE0essRXYPS/LcKQD+asfNe8l4EWHI0IQz+tnn8Fo+08mbN6of38IPtdB2ekNCI3YO4ipn5sxu3COSxO0faW0punUNThilKlPbcrSETc1ZHU4NFDs+3wGdJjvwDHE5eDqSbnhDsIXkl2GIdL+a2SVFd861gNJLR5Xch66wQZKsDiDFZW4/5uUit7NDwM94l5Pmu5gBSLbQjGRrmr4N4DKOTtYKYOyJruIkqm6bTnB+uDZZQwIDAQAB";
    private static final String LICENSE_SALT = "MkpUZnJ6SNUYQrMBRjO5C7ABaqViSMSkEOsHfCrRjyP3bIF1HuKMUhkSDgP4dyust3SSB4Z8OFNRfaPEEM80lfhNH9G0wdlirjFbVXHBEVR2RsGEP99GlH5RtISpHIG3KPt1kUkKkIy";

    /**
     * Any exception thrown while the superclass is constructed aborts creation of this bean.
     */
    public OnPremiseLicenseService(TrackedObjectDao trackedObjectDao,
                                   ConsumerDao consumerDao,
                                   AgentDao agentDao,
                                   LicensePersistenceService licensePersistenceService,
                                   TrackedObjectsHierarchyService trackedObjectsHierarchyService,
                                   IntegrationObjectService integrationObjectService,
                                   LandscapeSearchService landscapeSearchService,
                                   AutolicensingService autolicensingService,
                                   PropertyDao propertyDao) throws Exception {
        super(
                trackedObjectDao,
                consumerDao,
                agentDao,
                licensePersistenceService,
                trackedObjectsHierarchyService,
                integrationObjectService,
                landscapeSearchService,
                autolicensingService,
                propertyDao
        );
    }

    @Override
    protected String getLicenseSalt() {
        return LICENSE_SALT;
    }

    @Override
    protected String getPublicKey() {
        return PUBLIC_KEY;
    }

    @Override
    protected boolean isOnPremise() {
        // Always true here, so any branching on this flag in the base class takes the on-premise
        // path for this bean.
        return true;
    }
}
