/*
 * Tells clients which logon forms the instance offers. The features are derived from a single enum
 * value read from configuration once at startup.
 */
package com.garravan.irt.service.configuration;

import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The logon features of the instance, derived from the setting irt.logon-mode: form logon for
 * LOCAL_USERS, single sign-on for SSO; BTP_MODE uses neither (bearer tokens from XSUAA).
 */
@Service
public class AppConfigService {

    private final LogonMode logonMode;

    /**
     * When the setting is absent the instance runs with local users, that is, with form logon on.
     */
    public AppConfigService(@Value("${irt.logon-mode:LOCAL_USERS}") LogonMode logonMode) {
        this.logonMode = logonMode;
    }

    public AppConfigDto getFeaturesState() {
        // At most one of the two flags is true; BTP_MODE turns both off.
        return AppConfigDto.builder()
            .logonMode(logonMode)
            .formLogonEnabled(logonMode == LogonMode.LOCAL_USERS)
            .ssoLogonEnabled(logonMode == LogonMode.SSO)
            .build();
    }
}
