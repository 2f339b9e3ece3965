/*
 * Event value holding a single transport; Lombok generates its all-args constructor, getter,
 * setter and toString.
 */
package com.garravan.irt.devops.transport.event;

import com.garravan.irt.common.model.transport.Transport;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class ReviewerAssigned {
    private Transport transport;
}
