/*
 * Serializable milestone record: the organization and event type are fixed at construction, while
 * the environment strings are filled in afterwards through setters.
 */
package com.garravan.irt.common.model.organizationprogress;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A milestone reached by an organization, with the environment it was reached in.
 */
@Getter
@Setter
@ToString
public class OrganizationProgressEvent implements Serializable {

    private final String organizationId;
    private final OrganizationProgressEventType eventType;
    /**
     * Stamped when the object is built, not when it is sent or stored; Lombok generates no setter
     * for final fields.
     */
    private final Date eventDate = new Date();
    private String garravanVersion;
    private String javaVersion;
    private String logonMode;
    private String dbType;

    public OrganizationProgressEvent(String organizationId, OrganizationProgressEventType eventType) {
        this.organizationId = organizationId;
        this.eventType = eventType;
    }
}
