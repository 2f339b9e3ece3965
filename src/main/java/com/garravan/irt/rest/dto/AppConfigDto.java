/*
 * Carries the logon mode and whether form and SSO logon are enabled; the builder and both
 * constructors let code or deserializers create it.
 */
package com.garravan.irt.rest.dto;

import com.garravan.irt.config.LogonMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The instance's logon settings as the UI and the security configuration read them.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppConfigDto {

    private LogonMode logonMode;
    private boolean formLogonEnabled;
    private boolean ssoLogonEnabled;
}
