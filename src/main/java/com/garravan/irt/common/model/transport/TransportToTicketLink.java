/*
 * Serializable pair of ids joining one transport to one ticket; a transport with several tickets
 * has one link per ticket.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A transport belongs to one or more tickets.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportToTicketLink implements Serializable {

    private String transportId;
    private String ticketId;
}
