/*
 * Holds the conditions for searching the messages of one organization; it is filled through the
 * one-argument constructor and then setters. The conditions cover ids, object types, direction,
 * stage and a date bound. The boxed tempMessage flag can stay null, a third state that the
 * primitive flags of other criteria do not have.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> messageIds;
    private List<String> recordingRequestIds;
    private List<String> testCaseIds;
    private List<String> groupIds;
    private List<IntegrationObjectType> objectTypes;
    private Direction direction;
    private MessageProcessingStage stage;
    /**
     * Boxed: null means temporary and regular messages alike.
     */
    private Boolean tempMessage;
    /**
     * Only messages created after this date.
     */
    private Date leftBoundDate;

    public MessageSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
