/*
 * Records that a tracked object version belongs to a ticket, whether it is still attached, and
 * when it was attached.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tracked object version linked to a ticket. A detached link is kept but no longer counts as
 * attached.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TicketToTrackedObjectLink implements Serializable {

    private String ticketId;
    private String trackedObjectId;
    private boolean attached;
    private Date attachedAt;
}
