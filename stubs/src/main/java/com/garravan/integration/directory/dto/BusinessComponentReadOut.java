// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The business components a read returns.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class BusinessComponentReadOut implements Serializable {

    private List<BusinessComponent> businessComponent = new ArrayList<>();
}
