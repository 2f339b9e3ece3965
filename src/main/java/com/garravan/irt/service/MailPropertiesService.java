/*
 * Builds an immutable MailProperties from one organization's e-mail settings, with one property
 * read per setting. Every value passes through getValue, which trims it and turns a blank or
 * missing value into that setting's default, so callers never see blank strings.
 */
package com.garravan.irt.service;

import static com.garravan.irt.common.jobs.AbstractJob.EMAIL_FROM_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.EMAIL_INTEGRATION_ENABLED_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.EMAIL_TO_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.MAIL_PROTOCOL_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.SMTP_ENABLE_START_TLS_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.SMTP_HOST_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.SMTP_PASSWORD_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.SMTP_PORT_PROPERTY;
import static com.garravan.irt.common.jobs.AbstractJob.SMTP_USERNAME_PROPERTY;

import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the e-mail settings of an organization from its properties; the SMTP password is stored
 * encrypted.
 */
@Service
@RequiredArgsConstructor
public class MailPropertiesService {

    private final PropertyDao propertyDao;

    public MailProperties getMailProperties(String organizationId) {
        // Read with no default, so a blank stored password ends up null and is never passed to
        // decrypt.
        String password = getValue(organizationId, SMTP_PASSWORD_PROPERTY, null);
        // Defaults are integration and STARTTLS off, port 25, protocol smtp and no recipients; a
        // non-numeric port makes Integer.parseInt throw NumberFormatException. Runs of separators
        // count as one and whitespace-only entries are dropped, so " ops ;; dev, " gives ["ops",
        // "dev"].
        return MailProperties.builder()
            .emailIntegrationEnabled(Boolean.parseBoolean(getValue(organizationId, EMAIL_INTEGRATION_ENABLED_PROPERTY, "false")))
            .host(getValue(organizationId, SMTP_HOST_PROPERTY, null))
            .port(Integer.parseInt(getValue(organizationId, SMTP_PORT_PROPERTY, "25")))
            .username(getValue(organizationId, SMTP_USERNAME_PROPERTY, null))
            .password(StringUtils.isNotBlank(password) ? GarravanCipher.create().decrypt(password) : null)
            .protocol(getValue(organizationId, MAIL_PROTOCOL_PROPERTY, "smtp"))
            .enableStartTls(Boolean.parseBoolean(getValue(organizationId, SMTP_ENABLE_START_TLS_PROPERTY, "false")))
            .from(getValue(organizationId, EMAIL_FROM_PROPERTY, null))
            // several recipients are separated by commas or semicolons
            .to(Arrays.stream(StringUtils.split(getValue(organizationId, EMAIL_TO_PROPERTY, ""), ",;")).map(String::trim).filter(StringUtils::isNotEmpty).toList())
            .build();
    }

    private String getValue(String organizationId, String name, String defaultValue) {
        // The default is handed to the DAO as well as applied on the next line.
        String value = propertyDao.getByOrganizationIdAndName(organizationId, name, defaultValue, false).getValue();
        // "  relay " becomes "relay"; null or "   " gives the default, which is null for the host,
        // username and sender.
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    /**
     * Immutable, built only through the builder; to holds the parsed recipient list and password
     * is already decrypted.
     */
    @Getter
    @Builder
    public static class MailProperties {
        private final boolean emailIntegrationEnabled;
        private final String host;
        private final int port;
        private final String username;
        private final String password;
        private final String protocol;
        private final boolean enableStartTls;
        private final String from;
        private final List<String> to;
    }
}
