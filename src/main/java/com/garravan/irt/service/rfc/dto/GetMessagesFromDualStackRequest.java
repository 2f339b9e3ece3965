/*
 * Lombok bean for a message search: built empty and filled through setters, or built from all four
 * fields at once.
 */
package com.garravan.irt.service.rfc.dto;

import com.garravan.integration.directory.dto.MessageHeaderID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of a message search on the ABAP stack: the receiver determination header and the time range.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetMessagesFromDualStackRequest {

    private MessageHeaderID receiverDeterminationHeader;
    private String fromDate;
    private String toDate;
    /**
     * Cap on the rows returned; as a primitive it is 0 when the bean is built empty and never set.
     */
    private int maxMessageCountInResult;
}
