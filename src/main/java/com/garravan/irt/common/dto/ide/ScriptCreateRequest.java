/*
 * Request body holder. toString leaves out the script text, so only the object id, name and type
 * appear in it.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds a new script resource to an integration flow.
 */
@Getter
@Setter
@ToString(exclude = "script")
public class ScriptCreateRequest {

    private String trackedObjectId;
    private String scriptName;
    private ScriptType scriptType;
    private String script;
}
