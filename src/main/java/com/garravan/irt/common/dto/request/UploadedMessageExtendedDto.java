/*
 * Carries one uploaded message as bound from a multipart request, then converts it into the
 * platform-specific upload DTO. getUploadedMessageDto checks which routing fields are filled and
 * delegates to getProUploadedMessageDto or getCpiUploadedMessageDto. Each converter copies its own
 * platform fields plus the shared order number and direction, and wraps the uploaded files into
 * ByteArray objects. The file contents are read from the MultipartFile parts at conversion time,
 * so conversion can throw IOException.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.ByteArray;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@ToString
public class UploadedMessageExtendedDto {

    private Integer number;
    private Direction direction;
    private Integer relatedGroupNumber;
    private boolean testWithAggregator;

    private String orderNumber;

    /**
     * Jackson leaves this field out of JSON serialization and deserialization, so the file parts
     * arrive as multipart uploads and reach the result only through the converters below.
     */
    @JsonIgnore
    protected MultipartFile payload;

    @JsonIgnore
    protected MultipartFile dynamicConfiguration;

    //pro fields
    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    private Integer stage;
    private ProcessingType processingType;

    //cpi fields
    private String modelStepId;
    private Integer childCount;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;

    /**
     * Pro fields win over the CPI field: if any of the six party, service or interface strings is
     * non-blank, the result is a ProUploadedMessageDto, even when modelStepId is also set. Blank
     * counts as absent, so a senderParty of " " together with a modelStepId of "S1" yields a
     * CpiUploadedMessageDto. Stage and processingType play no part in the decision.
     */
    public AbstractUploadedMessageDto getUploadedMessageDto() throws IOException {
        if (StringUtils.isNotBlank(senderParty) || StringUtils.isNotBlank(senderService) ||
            StringUtils.isNotBlank(interfaceName) || StringUtils.isNotBlank(interfaceNamespace) ||
            StringUtils.isNotBlank(receiverParty) || StringUtils.isNotBlank(receiverService)
        ) {
            return getProUploadedMessageDto();
        } else if (StringUtils.isNotBlank(modelStepId)) {
            return getCpiUploadedMessageDto();
        } else {
            // Reached when all six pro strings and modelStepId are null, empty or whitespace-only.
            throw new IllegalArgumentException("Couldn't recognize message platform type!");
        }
    }

    /**
     * Builds a fresh result on every call and reads the uploaded file bytes again each time.
     */
    public ProUploadedMessageDto getProUploadedMessageDto() throws IOException {
        ProUploadedMessageDto uploadedMessageDto = new ProUploadedMessageDto();

        uploadedMessageDto.setSenderParty(senderParty);
        uploadedMessageDto.setSenderService(senderService);
        uploadedMessageDto.setInterfaceName(interfaceName);
        uploadedMessageDto.setInterfaceNamespace(interfaceNamespace);
        uploadedMessageDto.setReceiverParty(receiverParty);
        uploadedMessageDto.setReceiverService(receiverService);
        uploadedMessageDto.setStage(stage);
        uploadedMessageDto.setProcessingType(processingType);

        uploadedMessageDto.setOrderNumber(orderNumber);

        uploadedMessageDto.setDirection(direction);
        // A present payload is wrapped even when it is empty. The title is the multipart part name
        // reported by MultipartFile.getName, and the encoding label is fixed to UTF-8 whatever the
        // bytes hold.
        if (payload != null) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(payload.getName());
            byteArray.setBytes(payload.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setPayload(byteArray);
        } else {
            uploadedMessageDto.setPayload(null);
        }

        // Unlike the payload, a dynamic configuration part with zero bytes is treated as absent
        // and leaves the field null.
        if (dynamicConfiguration != null && dynamicConfiguration.getBytes().length != 0) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(dynamicConfiguration.getName());
            byteArray.setBytes(dynamicConfiguration.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setDynamicConfiguration(byteArray);
        } else {
            uploadedMessageDto.setDynamicConfiguration(null);
        }

        return uploadedMessageDto;
    }
    /**
     * Mirrors getProUploadedMessageDto for the CPI fields. The payload and dynamic configuration
     * handling is identical, including the rule that an empty configuration becomes null.
     */
    public CpiUploadedMessageDto getCpiUploadedMessageDto() throws IOException {
        CpiUploadedMessageDto uploadedMessageDto = new CpiUploadedMessageDto();

        uploadedMessageDto.setModelStepId(modelStepId);
        uploadedMessageDto.setChildCount(childCount);
        uploadedMessageDto.setBranchId(branchId);
        uploadedMessageDto.setActivity(activity);
        uploadedMessageDto.setSplitIndex(splitIndex);
        uploadedMessageDto.setMulticastIndex(multicastIndex);
        uploadedMessageDto.setGarravanSplitIndex(garravanSplitIndex);
        uploadedMessageDto.setGarravanMulticastIndex(garravanMulticastIndex);

        uploadedMessageDto.setOrderNumber(orderNumber);

        uploadedMessageDto.setDirection(direction);
        if (payload != null) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(payload.getName());
            byteArray.setBytes(payload.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setPayload(byteArray);
        } else {
            uploadedMessageDto.setPayload(null);
        }

        if (dynamicConfiguration != null && dynamicConfiguration.getBytes().length != 0) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(dynamicConfiguration.getName());
            byteArray.setBytes(dynamicConfiguration.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setDynamicConfiguration(byteArray);
        } else {
            uploadedMessageDto.setDynamicConfiguration(null);
        }

        return uploadedMessageDto;
    }
}
