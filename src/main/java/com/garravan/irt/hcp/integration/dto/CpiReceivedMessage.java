/*
 * Holds one received message's data as a mutable Lombok bean with generated getters, setters and a
 * toString over every field: identifiers, direction, processing stage, step and branch details,
 * split and multicast indexes, the raw payload, trace properties and test-run flags. It implements
 * ReceivedMessage and Serializable, so instances can be passed as that interface and serialized
 * whole.
 */
package com.garravan.irt.hcp.integration.dto;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CpiReceivedMessage implements ReceivedMessage, Serializable {

    /**
     * Fixed serial version, so the serialized form is tied to this value rather than to one
     * computed from the class layout.
     */
    private static final long serialVersionUID = 1L;

    private Type type;
    private String messageId;

    private String groupId;
    private String outboundGroupId;
    private String webAppId;
    private Direction direction;
    private MessageProcessingStage stage;
    private String orderNum;
    private Date remoteProcessingDate;
    private String messageProcessingLogId;
    private String runId;
    private String modelStepId;
    private String stepName;
    /**
     * Primitive, so it reads 0 until a setter supplies a count.
     */
    private int childCount;
    private String branchId;
    private String activity;
    /**
     * Boxed, so a missing index stays null and is not confused with index 0, unlike the primitive
     * childCount.
     */
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    /**
     * Lombok generates isRelatesToFirstMpl() for this primitive boolean, and it defaults to false.
     */
    private boolean relatesToFirstMpl;

    private String externalId;

    private boolean mplAttachment;
    private boolean groupCanHaveMplAttachments;

    private String iflowTechnicalName;

    /**
     * Lombok's toString includes this array.
     */
    private byte[] payload;

    private List<RunStepProperty> traceMessageProperties;

    private String recordingRequestId;
    private String firstModelStepIdOfSenderScenario;
    private String testRunId;
    private String inboundMessageId;
    private boolean unexpectedTestRunResult;
    private boolean lastTestRunResult;

    private String sapApplicationId;

    @Setter
    private String irtInsertedEntityId;

    private MessageProcessingLogRunStep recordedRunStep;
}
