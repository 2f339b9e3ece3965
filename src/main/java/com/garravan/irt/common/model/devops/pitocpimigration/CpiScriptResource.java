/*
 * Serializable holder of plain-string coordinates for a CPI script: agent and system, collection,
 * script and function names.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor takes the seven strings in field declaration order, so reordering
 * fields changes its parameters.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class CpiScriptResource implements Serializable {

    private String agentId;

    private String agentSystemId;

    private String scriptCollectionGroupId;

    private String scriptCollectionName;

    private String scriptGroupId;

    private String scriptName;

    private String scriptFunctionName;
}
