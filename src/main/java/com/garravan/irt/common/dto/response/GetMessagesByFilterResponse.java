/*
 * A mutable Lombok bean pairing a list of messages with an int total. The all-arguments
 * constructor takes the list first and the count second.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Message;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of the messages a MessageFilter selects, and how many it selects in total.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetMessagesByFilterResponse {

    private List<Message> messages;
    private int totalCount;
}
