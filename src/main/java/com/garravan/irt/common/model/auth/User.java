/*
 * Holds a login account that Spring Security reads as UserDetails, and keeps its roles as a set of
 * UserAuthority strings instead of UserRole values. The role methods all convert through
 * UserAuthority.userRoleAsAuthority or asUserRole, so membership tests rest on UserAuthority
 * comparing by its string. Jackson hides most account state, exposes roles as a UserRole set, and
 * reads a password without writing one out.
 */
package com.garravan.irt.common.model.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.UserRole;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.userdetails.UserDetails;

@Setter
@Getter
public class User implements UserDetails, UserFromOrganization {

    private String username;

    /**
     * Jackson reads this on input but skips it on output, since only the setter is bound.
     */
    @Getter(onMethod = @__(@JsonIgnore))
    @Setter(onMethod = @__(@JsonProperty))
    private String password;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private boolean active;

    @JsonIgnore
    private boolean credentialsChangeRequired;

    /**
     * Stays null until the first grantRole; the role methods below treat null as holding no roles.
     */
    @JsonIgnore
    private Set<UserAuthority> authorities;

    private long expires;

    private String name;

    /**
     * Where notifications go when set; otherwise they go to the login email.
     */
    private String emailForNotification;

    /**
     * Custom role names that grant full access to message monitor filters.
     */
    private Set<String> messageMonitorFilterRoles = new HashSet<>();

    /**
     * Users log in with their email address, so the username is the email.
     */
    @JsonIgnore
    public String getEmail() {
        return username;
    }

    @Override
    @JsonIgnore
    public String getTechnicalId() {
        return username;
    }

    /**
     * Names of the granted roles, e.g. "IRTAdmin".
     */
    @JsonIgnore
    public Set<String> getUserRoles() {
        return getRoles().stream().map(UserRole::getName).collect(Collectors.toSet());
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    @JsonIgnore
    @Deprecated
    public boolean isAccountNonLocked() {
        return active;
    }

    @Override
    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isEnabled() {
        return active;
    }

    /**
     * Builds a new EnumSet on each call, so changes to the result never reach authorities. An
     * authority string with no case in asUserRole makes this throw IllegalArgumentException.
     */
    @JsonProperty
    public Set<UserRole> getRoles() {
        Set<UserRole> roles = EnumSet.noneOf(UserRole.class);
        if (authorities != null) {
            for (UserAuthority authority : authorities) {
                roles.add(authority.asUserRole());
            }
        }
        return roles;
    }

    /**
     * Adds to the current roles rather than replacing them: setting {IRT_USER} on a user holding
     * IRT_ADMIN leaves both.
     */
    @JsonProperty
    public void setRoles(Set<UserRole> roles) {
        for (UserRole role : roles) {
            grantRole(role);
        }
    }

    public void grantRole(UserRole role) {
        if (authorities == null) {
            authorities = new HashSet<>();
        }
        authorities.add(UserAuthority.userRoleAsAuthority(role));
    }

    public void revokeRole(UserRole role) {
        if (authorities != null) {
            authorities.remove(UserAuthority.userRoleAsAuthority(role));
        }
    }

    /**
     * Works with a freshly built UserAuthority because UserAuthority equality and hash code follow
     * only its string, not object identity.
     */
    public boolean hasRole(UserRole role) {
        return authorities != null && authorities.contains(UserAuthority.userRoleAsAuthority(role));
    }

}
