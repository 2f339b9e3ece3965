/*
 * Spring Security's view of the instance's local users. Form login asks `loadUserByUsername` for a
 * user by its username. Everything else reads the principal from the security context of the
 * current thread, so the results depend on the authentication filters having run first. Lookups by
 * organization go straight to `UserDao`. The methods that take `batchMode` only delegate to their
 * forms without it.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.dao.daowrapper.UserDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * The local users of the instance and the user acting in the current request (the principal that
 * the authentication filters put in the security context). Also the source of users for form
 * login.
 */
@Slf4j
@Service
public class UserService implements UserServiceFacade, UserDetailsService {

    /**
     * Written over every password in the list that `getAllWithStubbedPasswordAndRoles` returns, so
     * callers never see a stored password value.
     */
    private static final String PASSWORD_STUB = "SECURED";

    private final UserDao userDao;
    private final String defaultOrganizationId;

    public UserService(UserDao userDao, @Value("${organization.default.id}") String defaultOrganizationId) {
        this.userDao = userDao;
        this.defaultOrganizationId = defaultOrganizationId;
    }

    @Override
    public User loadUserByUsername(String username) {
        User user = userDao.getByUsername(username, false);
        if (user == null) {
            // Spring Security's form login expects exactly this exception for an unknown name and
            // turns it into a failed logon rather than an error.
            throw new UsernameNotFoundException("User not found: " + username);
        }
        return user;
    }

    /**
     * The organization of the acting user; without one (jobs, routes) the instance's default
     * organization.
     */
    @Override
    public String retrieveOrganizationId() {
        AuthorizedUser currentUser = retrieveCurrentUser();
        // A request with an authenticated principal always uses that principal's organization,
        // even when the value is null; the default applies only when there is no `AuthorizedUser`
        // principal at all.
        return currentUser != null ? currentUser.getOrganizationId() : defaultOrganizationId;
    }

    /**
     * Null when no user is authenticated in this thread.
     */
    @Override
    public AuthorizedUser retrieveCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous or other principal types (anything that isn't an `AuthorizedUser`) give null,
        // just as a missing authentication does.
        if (authentication != null && authentication.getPrincipal() instanceof AuthorizedUser authorizedUser) {
            return authorizedUser;
        }
        return null;
    }

    public AuthorizedUser retrieveCurrentUser(boolean batchMode) {
        return retrieveCurrentUser();
    }

    @Override
    public String retrieveCurrentUserName() {
        AuthorizedUser currentUser = retrieveCurrentUser();
        return currentUser != null ? currentUser.getName() : null;
    }

    public String retrieveCurrentUserName(boolean batchMode) {
        return retrieveCurrentUserName();
    }

    @Override
    public String retrieveCurrentUserEmail() {
        // Only a principal that is a `User` carries an email; any other kind of `AuthorizedUser`
        // gives null here.
        return retrieveCurrentUser() instanceof User user ? user.getEmail() : null;
    }

    public String retrieveCurrentUserEmail(boolean batchMode) {
        return retrieveCurrentUserEmail();
    }

    public String retrieveCurrentUserTechnicalId() {
        AuthorizedUser currentUser = retrieveCurrentUser();
        return currentUser != null ? currentUser.getTechnicalId() : null;
    }

    public String retrieveCurrentUserTechnicalId(boolean batchMode) {
        return retrieveCurrentUserTechnicalId();
    }

    /**
     * The acting user as stored now, with the roles granted to it.
     */
    public User retrieveCurrentUserWithRoles() {
        String email = retrieveCurrentUserEmail();
        // The principal in the context may be stale, so the user is read again from the DAO by
        // email; no acting user, or one without an email, gives null.
        return email != null ? getUserWithRolesByEmail(email) : null;
    }

    @Override
    public User getUserWithRolesByEmail(String email) {
        // The email is looked up as a username, so this works only where usernames are emails.
        return userDao.getByUsername(email, false);
    }

    @Override
    public List<User> getAllWithStubbedPasswordAndRoles(String organizationId) {
        List<User> users = userDao.getAllByOrganizationId(organizationId, false);
        // The password is overwritten on the objects the DAO returned, before they go to the
        // caller.
        users.forEach(user -> user.setPassword(PASSWORD_STUB));
        return users;
    }

    /**
     * Everyone who can act in the organization; the local users.
     */
    @Override
    public List<AuthorizedUser> getUsersAndClients(String organizationId, boolean batchMode) {
        // Copying into a new list turns the `List` of `User` into a `List` of `AuthorizedUser`,
        // because Java generics don't allow that widening on the list itself.
        return new ArrayList<>(userDao.getAllByOrganizationId(organizationId, batchMode));
    }

    @Override
    public Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean batchMode) {
        return userDao.getSapUserNameToUserName(organizationId, batchMode);
    }
}
