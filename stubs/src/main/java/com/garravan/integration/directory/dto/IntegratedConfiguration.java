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
 * An integrated configuration (ICO) in the pre-7.5 form: its header and the receiver interfaces per receiver.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class IntegratedConfiguration implements Serializable {

    private MessageHeaderID integratedConfigurationID;
    private List<ReceiverInterfaces> receiverInterfaces = new ArrayList<>();
}
