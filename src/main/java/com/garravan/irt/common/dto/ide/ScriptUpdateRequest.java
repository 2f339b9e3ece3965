/*
 * Request body holder. toString leaves out the new script text, so only the object id and script
 * name appear in it.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Replaces a script resource of an integration flow and uploads the flow.
 */
@Getter
@Setter
@ToString(exclude = "script")
public class ScriptUpdateRequest {

    private String trackedObjectId;
    private String scriptName;
    private String script;
}
