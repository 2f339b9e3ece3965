/*
 * Pairs a module name with the CPI script resource that replaces it, as a mutable bean. The nested
 * Key is immutable with value-based equals and hashCode, so it can index replacements by module
 * name and agent system id.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ModuleReplacement {
    private String moduleName;
    private CpiScriptResource cpiScript;

    /**
     * Two keys are equal only when both module name and agent system id match, including both
     * being null.
     */
    @Getter
    @EqualsAndHashCode
    @RequiredArgsConstructor
    public static class Key {
        private final String moduleName;
        private final String cpiAgentSystemId;
    }
}
