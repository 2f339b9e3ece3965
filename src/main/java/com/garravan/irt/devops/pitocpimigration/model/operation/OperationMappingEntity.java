/*
 * Prepares an operation mapping for conversion: name, sync or async kind, its JDOM document,
 * programs in run order and optional extra steps.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jdom2.Document;

/**
 * An operation mapping prepared for conversion: its PI document, its mapping programs in run
 * order and the extra steps a 1:n mapping needs.
 */
@Getter
@Setter
@ToString(exclude = "operationMappingDocument")
@NoArgsConstructor
public class OperationMappingEntity implements Serializable {

    private String name;

    private OperationMappingType operationMappingType;

    /**
     * Transient and ignored by Jackson, so the document survives neither Java nor JSON
     * serialization and is null after reading one back.
     */
    @JsonIgnore
    private transient Document operationMappingDocument;

    /**
     * Starts empty; programs are appended by callers.
     */
    private List<MappingProgram> mappingPrograms = new ArrayList<>();

    /**
     * Null until set, and not set by the constructor.
     */
    private OperationMappingAdditionalComponents additionalComponents;

    public OperationMappingEntity(String name, OperationMappingType operationMappingType, Document operationMappingDocument) {
        this.name = name;
        this.operationMappingType = operationMappingType;
        this.operationMappingDocument = operationMappingDocument;
    }

    public enum OperationMappingType {
        ASYNC,
        SYNC
    }
}
