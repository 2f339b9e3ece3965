/*
 * Stores a named XSLT transform, chosen by adapter type and channel direction and owned by an
 * organization.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * XSLT that converts a PI communication channel of one adapter type and direction into CPI iFlow
 * settings during a PI-to-CPI migration.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "xsltPayload")
public class MigrationTemplate extends AbstractEntity {

    private String name;
    private CommunicationChannelDirection direction;
    private AdapterType adapterType;
    // used only when a retry is configured for the channel
    private boolean onlyForRetry;
    // shipped with the tool, not created by a user
    private boolean defaultTemplate;
    /**
     * Kept out of the JSON in both directions.
     */
    @JsonIgnore
    private String organizationId;
    /**
     * Raw XSLT bytes; left out of toString, so logging a template does not print the whole
     * stylesheet.
     */
    private byte[] xsltPayload;
}
