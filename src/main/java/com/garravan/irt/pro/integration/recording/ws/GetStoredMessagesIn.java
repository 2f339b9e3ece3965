/*
 * Request body for reading stored messages; every field is bound directly through field access.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

/**
 * Selects stored messages by id and creation time.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class GetStoredMessagesIn {

    private String webApplicationId;
    private List<String> messageIds = new ArrayList<>();
    private Date createdFrom;
    private Date createdTo;
    /**
     * The primitive flags always carry a value and default to false, while the dates and the boxed
     * offset and limit can be null.
     */
    private boolean onlyUnread;
    private boolean withPayload;
    private Integer offset;
    private Integer limit;
}
