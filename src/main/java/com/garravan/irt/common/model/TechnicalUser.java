/*
 * Carries the name, organization and technical id of an OAuth client treated as an AuthorizedUser.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An OAuth client acting as a user.
 */
@Getter
@Setter
@ToString
public class TechnicalUser implements AuthorizedUser {

    private String name;
    private String organizationId;
    private String technicalId;
}
