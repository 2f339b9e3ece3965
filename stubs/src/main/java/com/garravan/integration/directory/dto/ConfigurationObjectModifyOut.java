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
 * What a save returns: the change list that holds the saved objects, and their ids.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ConfigurationObjectModifyOut implements Serializable {

    private String changeListID;
    private List<MessageHeaderID> integratedConfigurationID = new ArrayList<>();
}
