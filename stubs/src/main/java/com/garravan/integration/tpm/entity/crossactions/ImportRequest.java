// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.crossactions;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Starts an import task over uploaded archives (the task input), with an import mode per artifact
 * category.
 */
@Getter
@Setter
@ToString
public class ImportRequest {

    private String action;
    private String description;
    private List<TaskInputItem> taskInput;
    private Map<String, String> taskParameters;

    @Getter
    @Setter
    @ToString
    public static class TaskInputItem {

        private String id;
        private String uniqueId;
        private String artifactType;
        private String displayName;
        private String semanticVersion;
    }
}
