/*
 * Carries the data for saving one script test case, create or update: a plain Lombok bean with
 * getters, setters and toString and no logic of its own.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.groovyide.Argument;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A script test case to create (no id) or update: the script's arguments and the result it is
 * expected to give.
 */
@Getter
@Setter
@ToString
public class SaveScriptTestCaseRequest {

    private String id;
    private String name;
    private String trackedObjectGroupId;
    private String functionHash;
    private List<Argument> arguments;
    private ScriptTestCaseRunResult expectedResult;
}
