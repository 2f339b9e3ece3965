/*
 * Immutable event naming the organization whose license was saved; Lombok supplies the
 * constructor, getter and toString.
 */
package com.garravan.irt.common.model.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Published when a license is stored for an organization.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class LicenseCreatedEvent {

    private final String organizationId;
}
