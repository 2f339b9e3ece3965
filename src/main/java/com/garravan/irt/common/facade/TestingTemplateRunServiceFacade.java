/*
 * Declares a lookup of the last run of a testing template within an organization.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TestingTemplateRun;

public interface TestingTemplateRunServiceFacade {

    TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean includeDetails, boolean forMappingUsage);

}
