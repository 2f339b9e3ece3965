/*
 * A serializable pair of an id and a text, with setters and both constructors.
 * IntegrationObjectPollingRequest keeps a list of them.
 */
package com.garravan.irt.common.dto.wspolling;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A hint shown with polling results (e.g. how to make payloads available), referenced by id from
 * the message polling results it concerns.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AdviceEntity implements Serializable {

    private String id;
    private String text;
}
