/*
 * Lists the attachments of one message under its GUID and correlation id, each attachment with a
 * name, a payload type and a link.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.cpi.entity.AdditionalPayloadType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The attachments (and data store entries) of one CPI message processing log.
 */
@Getter
@Setter
@ToString
public class GetAttachmentsMetadataAndLinksResponse {

    private String messageGuid;
    private String correlationId;
    /**
     * Starts as an empty list, so a message without attachments yields an empty list rather than
     * null, and entries can be added directly.
     */
    private List<AttachmentMetadataAndLink> attachments = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AttachmentMetadataAndLink {

        private String name;
        private AdditionalPayloadType payloadType;
        private String link;
    }
}
