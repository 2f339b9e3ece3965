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
 * The receiver interfaces (and their mappings) of one receiver of an integrated configuration.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ReceiverInterfaces implements Serializable {

    private CommunicationComponentID receiver;
    private List<IntegratedConfigurationReceiverInterfaceRule> receiverInterfaceRule = new ArrayList<>();
}
