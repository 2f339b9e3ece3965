package com.garravan.irt.config;

/**
 * How users log on to the instance (setting irt.logon-mode, LOCAL_USERS by default).
 */
public enum LogonMode {
    /**
     * Form logon with the instance's own users.
     */
    LOCAL_USERS,
    /**
     * Single sign-on through an external identity provider.
     */
    SSO,
    /**
     * Running on SAP BTP: bearer tokens (JWT) issued by XSUAA.
     */
    BTP_MODE
}
