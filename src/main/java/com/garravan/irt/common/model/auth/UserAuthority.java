/*
 * Wraps one Spring Security authority string and maps it to and from UserRole through the "ROLE_"
 * prefix plus the role name. Equality and hash code follow only that string, which lets User's
 * HashSet add, remove and find an authority built afresh for the same role.
 */
package com.garravan.irt.common.model.auth;

import com.garravan.irt.common.model.enumeration.UserRole;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;

@Setter
@Getter
public class UserAuthority implements GrantedAuthority {

    private String authority;

    public static UserAuthority userRoleAsAuthority(UserRole userRole) {
        UserAuthority authority = new UserAuthority();
        authority.setAuthority("ROLE_" + userRole.getName());
        return authority;
    }

    /**
     * Reverses userRoleAsAuthority for the listed roles only. Any other string, such as one
     * without the ROLE_ prefix, throws IllegalArgumentException, and a null authority throws
     * NullPointerException from the switch.
     */
    public UserRole asUserRole() {
        return switch (authority) {
            case "ROLE_IRTUser" -> UserRole.IRT_USER;
            case "ROLE_IRTAdmin" -> UserRole.IRT_ADMIN;
            case "ROLE_IRTConfigurator" -> UserRole.IRT_CONFIGURATOR;
            case "ROLE_IRTOperator" -> UserRole.IRT_OPERATOR;
            case "ROLE_IRTManager" -> UserRole.IRT_MANAGER;
            case "ROLE_IRTSuperUser" -> UserRole.IRT_SUPER_USER;
            case "ROLE_IRTSensitivePayloadViewer" -> UserRole.IRT_SENSITIVE_PAYLOAD_VIEWER;
            case "ROLE_IRTDevOpsOperator" -> UserRole.IRT_DEV_OPS_OPERATOR;
            case "ROLE_IRTDevOpsConfigurator" -> UserRole.IRT_DEV_OPS_CONFIGURATOR;
            case "ROLE_IRTDevOpsManager" -> UserRole.IRT_DEV_OPS_MANAGER;
            case "ROLE_IRTSupportToolOperator" -> UserRole.IRT_SUPPORT_TOOL_OPERATOR;
            case "ROLE_IRTSupportToolManager" -> UserRole.IRT_SUPPORT_TOOL_MANAGER;
            case "ROLE_GarravanMessageMonitoringOperator" -> UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR;
            case "ROLE_IRTLandscapeManager" -> UserRole.IRT_LANDSCAPE_MANAGER;
            case "ROLE_IRTLicenseRequester" -> UserRole.IRT_LICENSE_REQUESTER;
            case "ROLE_IRTApplicationManager" -> UserRole.IRT_APPLICATION_MANAGER;
            case "ROLE_IRTAgentManager" -> UserRole.IRT_AGENT_MANAGER;
            case "ROLE_IRTUserManager" -> UserRole.IRT_USER_MANAGER;
            case "ROLE_IRTOAuthClientsManager" -> UserRole.IRT_OAUTH_CLIENTS_MANAGER;
            default -> throw new IllegalArgumentException("No role defined for authority: " + authority);
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserAuthority)) {
            return false;
        }
        UserAuthority ua = (UserAuthority) obj;
        // True when both strings are null or equal by value; the identity check covers the
        // null-null case before equals is reached.
        return ua.getAuthority() == getAuthority() || (ua.getAuthority() != null && ua.getAuthority().equals(getAuthority()));
    }

    @Override
    public int hashCode() {
        // Null maps to 0 so that two null-authority instances, which equals treats as equal, share
        // a hash.
        return getAuthority() == null ? 0 : getAuthority().hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": " + getAuthority();
    }
}
