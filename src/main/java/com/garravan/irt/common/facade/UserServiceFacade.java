/*
 * The retrieve methods take no organization and act for the current user. The listing and lookup
 * methods take an organization id or an email, and some also take a batchMode flag.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.auth.User;

import java.util.List;
import java.util.Map;

/**
 * The acting user and the users of an organization.
 */
public interface UserServiceFacade {

    String retrieveOrganizationId();

    AuthorizedUser retrieveCurrentUser();

    String retrieveCurrentUserName();

    String retrieveCurrentUserEmail();

    List<User> getAllWithStubbedPasswordAndRoles(String organizationId);

    User getUserWithRolesByEmail(String email);

    List<AuthorizedUser> getUsersAndClients(String organizationId, boolean batchMode);

    Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean batchMode);
}
