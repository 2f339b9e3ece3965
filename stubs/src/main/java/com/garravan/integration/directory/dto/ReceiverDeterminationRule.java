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
 * Receivers that get the message when the condition holds (no condition: always).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ReceiverDeterminationRule implements Serializable {

    private Condition condition;
    private List<CommunicationPartnerExtractor> receiver = new ArrayList<>();
}
