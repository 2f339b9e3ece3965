/*
 * Response bean whose message list starts empty rather than null, so a response whose list was
 * never set still iterates safely.
 */
package com.garravan.irt.service.rfc.dto;

import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The message rows the ABAP stack found.
 */
@Getter
@Setter
@ToString
public class GetMessagesFromDualStackResponse {

    private List<AbapMessageEntry> messages = new ArrayList<>();
}
