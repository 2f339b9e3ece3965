/*
 * Names an object for a license request by name, type and system, with flags for testing, devOps
 * and migration.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A no-arguments constructor sits beside the builder and leaves every field null or false.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestObjectLicenseDto {

    private String objectName;

    private TrackedObjectType objectType;

    private String systemId;

    private boolean testing;

    private boolean devOps;

    private boolean migration;
}
