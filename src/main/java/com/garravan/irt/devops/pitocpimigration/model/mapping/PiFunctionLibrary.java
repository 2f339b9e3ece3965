/*
 * Pairs a PI function library's ESR object and raw payload with a Mode that chooses how it is
 * carried over. It can become a Groovy script, one CPI function library entity, or per-function
 * CPI entities held by each PiFunction. The name and id getters delegate to the ESR object, which
 * the argument constructor sets. The payload is kept out of JSON and toString.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class PiFunctionLibrary {

    private Mode mode;

    private ESRObject functionLibraryEsrObject;

    @JsonIgnore
    @ToString.Exclude
    private byte[] functionLibraryPayload;

    private CpiFunctionLibraryEntity cpiFunctionLibraryEntity;

    private List<PiFunction> piFunctions;

    public PiFunctionLibrary(Mode mode, ESRObject functionLibraryEsrObject, byte[] functionLibraryPayload) {
        this.mode = mode;
        this.functionLibraryEsrObject = functionLibraryEsrObject;
        this.functionLibraryPayload = functionLibraryPayload;
    }

    /**
     * Throws NullPointerException if the ESR object was never set, as after the no-argument
     * constructor.
     */
    @JsonIgnore
    public String getFullName() {
        return functionLibraryEsrObject.getFullName();
    }

    @JsonIgnore
    public String getObjectId() {
        return functionLibraryEsrObject.getObjectId();
    }

    public List<PiFunction> getPiFunctions() {
        if (piFunctions == null) {
            piFunctions = new ArrayList<>();
        }
        return piFunctions;
    }

    /**
     * Also true in any mode when a function has no matched entity. For example,
     * MAP_FUNCTIONS_INDIVIDUALLY with one unmatched function gives true, and an empty function
     * list outside the Groovy mode gives false.
     */
    @JsonIgnore
    public boolean isNeedToCreateGroovyScript() {
        return mode == Mode.GARRAVAN_GROOVY_SCRIPT
            || getPiFunctions().stream().anyMatch(piFunction -> piFunction.getCpiFunctionLibraryEntity() == null);
    }

    /**
     * Builds a new list on each call. CPI_FUNCTIONS_LIBRARY gives the single library entity, even
     * if it is null. MAP_FUNCTIONS_INDIVIDUALLY skips unmatched functions. The Groovy mode or a
     * null mode gives an empty list.
     */
    @JsonIgnore
    public List<CpiFunctionLibraryEntity> getCpiFunctionLibraryEntities() {
        List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new ArrayList<>();
        if (mode == Mode.CPI_FUNCTIONS_LIBRARY) {
            cpiFunctionLibraryEntities.add(cpiFunctionLibraryEntity);
        } else if (mode == Mode.MAP_FUNCTIONS_INDIVIDUALLY) {
            for (PiFunctionLibrary.PiFunction piFunction : getPiFunctions()) {
                if (piFunction.getCpiFunctionLibraryEntity() != null) {
                    cpiFunctionLibraryEntities.add(piFunction.getCpiFunctionLibraryEntity());
                }
            }
        }
        return cpiFunctionLibraryEntities;
    }

    @Getter
    @Setter
    @ToString
    public static class PiFunction {
        private String key;
        /**
         * Null marks the function as unmatched, which makes isNeedToCreateGroovyScript return
         * true.
         */
        private CpiFunctionLibraryEntity cpiFunctionLibraryEntity;

    }

    public enum Mode {
        GARRAVAN_GROOVY_SCRIPT,
        CPI_FUNCTIONS_LIBRARY,
        MAP_FUNCTIONS_INDIVIDUALLY
    }

}
