package com.garravan.irt.common.model.auth;

import com.garravan.irt.common.model.AuthorizedUser;

/**
 * A person registered in an organization (as opposed to a technical user).
 */
public interface UserFromOrganization extends AuthorizedUser {
}
