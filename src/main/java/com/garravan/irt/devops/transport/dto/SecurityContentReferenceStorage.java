package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.SecurityContentReference;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The security content references of one landscape item's tenant, those found and those missing.
 */
@Getter
@Setter
@ToString
public class SecurityContentReferenceStorage {

    private List<SecurityContentReference> foundSecurityContentReferences = new ArrayList<>();
    private List<SecurityContentReference> notFoundSecurityContentReferences = new ArrayList<>();
}
