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
 * An integrated configuration (ICO) in the 7.5 form: its header, receiver determination, receiver
 * interfaces, outbound processing, logging and staging settings.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class IntegratedConfiguration750 implements Serializable {

    private MessageHeaderID integratedConfigurationID;
    /**
     * The sender channel; null when the configuration has none.
     */
    private CommunicationChannelID senderCommunicationChannel;
    private Receivers750 receivers = new Receivers750();
    private List<ReceiverInterfaces> receiverInterfaces = new ArrayList<>();
    private List<OutboundProcessing> outboundProcessing = new ArrayList<>();
    private List<PrefixNamespaceMapping> prefixNamespaceMapping = new ArrayList<>();
    private LoggingConfiguration logging = new LoggingConfiguration();
    private LoggingConfiguration staging = new LoggingConfiguration();

    /**
     * Message logging (or staging): the global setting, or the specific one (e.g. "BI=2,MS=0,AM=2")
     * when useGlobal is off.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class LoggingConfiguration implements Serializable {
        private boolean useGlobal = true;
        private String specificConfiguration;
    }
}
