/*
 * Base of the mapping program kinds: a final short name and the message role it runs for.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

/**
 * One mapping step of an operation mapping, run for the request, the response or a fault.
 */
@Getter
@ToString
public abstract class MappingProgram implements Serializable {

    private final String shortName;

    private final Type type;

    protected MappingProgram(String shortName, Type type) {
        this.shortName = shortName;
        this.type = type;
    }

    /**
     * The message the program is applied to: request, response or fault.
     */
    public enum Type {
        REQUEST,
        RESPONSE,
        FAULT
    }
}
