/*
 * Holds one parsed PI user-defined function as UserDefinedFunctionParser reads it, and as
 * FunctionBuilder and ScriptOutput take it.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A user-defined function of a PI mapping: its name, the key mapping bricks call it by, its
 * parameters in declared order and its Java body.
 */
@Getter
@Setter
@ToString(exclude = "implementation")
public class FunctionData {

    private String functionName;

    /**
     * UserDefinedFunctionParser falls back to the function name when the key attribute is absent.
     */
    private String functionKey;

    /**
     * Declared order matters: FunctionBuilder writes the Groovy parameters in this order, with the
     * result list and the context last.
     */
    private List<FunctionParameter> functionParameters = new ArrayList<>();

    private String implementation;

    /**
     * Type "0" is an argument (an input pin), "1" the result list of a function that takes whole
     * contexts or queues, "2" a parameter that the brick sets.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    public static class FunctionParameter {

        private final String argumentName;

        private final String type;
    }
}
