/*
 * Holds one message row read from JSON whose keys are upper-case codes, each bound through
 * @JsonProperty to a readable Java field. Lombok generates the getters, setters and toString.
 */
package com.garravan.irt.pro.integration.jco.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AbapMessageEntry {

    /**
     * Lets callers deserialize a JSON array straight into List<AbapMessageEntry>, keeping the
     * element type that a plain Class literal would lose.
     */
    public static final transient TypeReference<List<AbapMessageEntry>> LIST_TYPE_REFERENCE = new TypeReference<>() {
    };

    @JsonProperty("MSGGUID")
    private String messageId;

    @JsonProperty("PARENTMSG")
    private String parentId;

    @JsonProperty("PID")
    private String pid;

    /**
     * Kept as the raw string from the source; callers must parse it themselves if they need a time
     * value.
     */
    @JsonProperty("EXETIMEST")
    private String executionTime;

    @JsonProperty("MSGSTATE")
    private String messageState;

    @JsonProperty("QOSMODE")
    private String processingType;

    @JsonProperty("OB_PARTY")
    private String senderParty;

    @JsonProperty("OB_SYSTEM")
    private String senderService;

    @JsonProperty("OB_NAME")
    private String outboundInterfaceName;

    @JsonProperty("OB_NS")
    private String outboundInterfaceNamespace;

    @JsonProperty("IB_NAME")
    private String inboundInterfaceName;

    @JsonProperty("IB_NS")
    private String inboundInterfaceNamespace;

    @JsonProperty("IB_PARTY")
    private String receiverParty;

    @JsonProperty("IB_SYSTEM")
    private String receiverService;

    /**
     * Both counts arrive as strings, so numeric use requires parsing by the caller.
     */
    @JsonProperty("CHILDCOUNT")
    private String childCount;

    @JsonProperty("VERS")
    private String versionsCount;
}
