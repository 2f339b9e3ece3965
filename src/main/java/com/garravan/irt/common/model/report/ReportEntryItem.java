/*
 * Base report item describing one test run result, whose subclasses decide through isReceived
 * whether the result arrived. The static fill methods copy identifiers and processing details from
 * a TestRunResult. When an origin inbound message is available, they also copy the message and
 * partner taken from it. Fill never sets status, testRunResultStatus or originMessageId, which are
 * left to the caller or the subclass.
 */
package com.garravan.irt.common.model.report;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class ReportEntryItem implements Serializable {

    protected static final long serialVersionUID = 1L;

    @Deprecated
    protected ResultStatus status;

    protected TestRunResultStatus testRunResultStatus;

    protected String messageTitle;

    protected String message;

    protected String partner;

    protected ProcessingType processingType;

    protected MessageProcessingStage stage;

    protected FileType messageType;

    protected String originMessageId;

    protected String testRunResultId;

    protected String externalMessageId;

    public static void fill(ReportEntryItem reportEntryItem, TestRunResult runResult, Message originInboundMessage) {
        // Without an origin message, the overload below receives nulls, so message and partner
        // keep whatever values they already held.
        if (originInboundMessage != null) {
            fill(
                reportEntryItem,
                runResult,
                originInboundMessage.getDeserializedAdditionalData().getMessage(),
                originInboundMessage.getDeserializedAdditionalData().getPartner()
            );
        } else {
            fill(
                reportEntryItem,
                runResult,
                null,
                null
            );
        }
    }

    public static void fill(ReportEntryItem reportEntryItem, TestRunResult runResult, String messageProperty, String partnerProperty) {
        reportEntryItem.setTestRunResultId(runResult.getId());
        // The title is built from the run result's own additional data, not from the origin
        // message.
        reportEntryItem.setMessageTitle(Message.buildTitleFromAdditionalData(runResult.getDeserializedAdditionalData()));
        reportEntryItem.setProcessingType(runResult.getProcessingType());
        reportEntryItem.setStage(runResult.getStage());
        reportEntryItem.setMessageType(runResult.getMessageType());
        reportEntryItem.setExternalMessageId(runResult.getExternalMessageId());
        // Null values are skipped rather than written, so an earlier message or partner is not
        // cleared.
        if (messageProperty != null) {
            reportEntryItem.setMessage(messageProperty);
        }
        if (partnerProperty != null) {
            reportEntryItem.setPartner(partnerProperty);
        }
    }

    public abstract boolean isReceived();

}
