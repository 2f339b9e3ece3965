// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A business component of the directory.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class BusinessComponent implements Serializable {

    private CommunicationComponentID communicationComponentID;
}
