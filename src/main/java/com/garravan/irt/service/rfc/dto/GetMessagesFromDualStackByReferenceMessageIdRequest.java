/*
 * Lombok bean with a no-args constructor and setters, so it can be built empty and filled, or
 * built from its one field.
 */
package com.garravan.irt.service.rfc.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of a search for the messages that refer to a message id.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetMessagesFromDualStackByReferenceMessageIdRequest {

    private String referenceMessageId;
}
