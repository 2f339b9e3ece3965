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
 * The receiver determination of an integrated configuration: fixed rules, receivers read from the
 * payload (external) and receivers determined by a mapping (dynamic).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class Receivers750 implements Serializable {

    private List<ReceiverDeterminationRule> receiverRule = new ArrayList<>();
    /**
     * Extractors that read the receivers from the payload.
     */
    private List<Extractor> externalReceiverRule = new ArrayList<>();
    private List<ReceiverDeterminationMapping> dynamicReceiverRule = new ArrayList<>();
}
