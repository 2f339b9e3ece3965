/*
 * Plain holder with both no-args and all-args constructors. The three feature flags are primitive
 * booleans, so the no-args constructor leaves them all false, and systemId names the system the
 * object belongs to.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An object that needs an object license for the flagged features but has none.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MissingObjectLicenseItem {

    private String objectName;
    private TrackedObjectType objectType;
    private String systemId;
    private boolean testing;
    private boolean devOps;
    private boolean migration;
}
