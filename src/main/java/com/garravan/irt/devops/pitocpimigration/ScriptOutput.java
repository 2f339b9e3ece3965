/*
 * Immutable result of writing one Groovy script for a migrated iFlow. The shorter constructors
 * pass on an empty HashMap and then an empty ArrayList, so the key map and the function list are
 * never null unless null goes to the full Lombok constructor. toString prints only the file name,
 * which keeps the script text and maps out of logs.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.devops.pitocpimigration.mapping.FunctionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A Groovy script written for a migrated iFlow: its name (without ".groovy"), its text, the name
 * each PI function key got in it and the functions it holds.
 */
@Getter
@AllArgsConstructor
@ToString(of = "scriptFileName")
public class ScriptOutput {

    /**
     * Holds only the base name; whoever writes the file adds the extension.
     */
    private final String scriptFileName;

    private final String scriptContentAsGroovy;

    /**
     * Maps each PI function key to the name it was given in the script; it is empty when the
     * script defines no mapped functions.
     */
    private final Map<String, String> piFunctionKeyToNameMap;

    private final List<FunctionData> functionDataList;

    public ScriptOutput(String scriptFileName, String scriptContentAsGroovy) {
        this(scriptFileName, scriptContentAsGroovy, new HashMap<>());
    }

    public ScriptOutput(String scriptFileName, String scriptContentAsGroovy, Map<String, String> piFunctionKeyToNameMap) {
        this(scriptFileName, scriptContentAsGroovy, piFunctionKeyToNameMap, new ArrayList<>());
    }
}
