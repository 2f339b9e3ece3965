/*
 * Maps each role constant to its external role name and back. valueOfName insists on a known name
 * and throws otherwise, while getRoleFromNameIfPossible returns an empty Optional, so callers
 * choose strict or lenient lookup; both treat null as absent.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Optional;

public enum UserRole {

    IRT_ADMIN("IRTAdmin"),
    IRT_SUPER_USER("IRTSuperUser"),
    IRT_USER("IRTUser"),
    IRT_CONFIGURATOR("IRTConfigurator"),
    IRT_OPERATOR("IRTOperator"),
    IRT_MANAGER("IRTManager"),
    IRT_SENSITIVE_PAYLOAD_VIEWER("IRTSensitivePayloadViewer"),
    IRT_DEV_OPS_OPERATOR("IRTDevOpsOperator"),
    IRT_DEV_OPS_CONFIGURATOR("IRTDevOpsConfigurator"),
    IRT_DEV_OPS_MANAGER("IRTDevOpsManager"),
    IRT_SUPPORT_TOOL_OPERATOR("IRTSupportToolOperator"),
    IRT_SUPPORT_TOOL_MANAGER("IRTSupportToolManager"),
    GARRAVAN_MESSAGE_MONITORING_OPERATOR("GarravanMessageMonitoringOperator"),
    IRT_LANDSCAPE_MANAGER("IRTLandscapeManager"),
    IRT_LICENSE_REQUESTER("IRTLicenseRequester"),
    IRT_APPLICATION_MANAGER("IRTApplicationManager"),
    IRT_AGENT_MANAGER("IRTAgentManager"),
    IRT_USER_MANAGER("IRTUserManager"),
    IRT_OAUTH_CLIENTS_MANAGER("IRTOAuthClientsManager");

    /**
     * External name, distinct from name(); lookups compare against this, not the constant
     * identifier.
     */
    private String name;

    UserRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static UserRole valueOfName(String name) {
        if (name == null) {
            // Null passes through as null instead of throwing, unlike an unknown non-null name.
            return null;
        }

        return getRoleFromNameIfPossible(name)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Role name '%s' is not valid", name)));
    }

    public static Optional<UserRole> getRoleFromNameIfPossible(String name) {
        if (name == null) {
            return Optional.empty();
        }

        for (UserRole userRole : values()) {
            // Exact, case-sensitive match: "IRTAdmin" finds IRT_ADMIN, but "irtadmin" or
            // "IRT_ADMIN" find nothing.
            if (userRole.name.equals(name)) {
                return Optional.of(userRole);
            }
        }

        return Optional.empty();
    }
}
