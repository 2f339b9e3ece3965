// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver of a routing rule: its party and component, each given by an extractor.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CommunicationPartnerExtractor implements Serializable {

    private Extractor communicationParty;
    private Extractor communicationComponent;
}
