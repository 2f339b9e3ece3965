/*
 * Describes the outcome of a background import for a public API response. It holds one stage value
 * for the whole process plus a list of per-object items. Each item gives the object type, its
 * source name, its transport status and up to three kinds of message. Lombok generates accessors
 * and toString on both the outer and the nested class, so both types are plain data holders that
 * other code fills in.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Import process result")
public class ImportProcessResultV1 {

    /**
     * The allowableValues strings only shape the generated API documentation, and this class does
     * not check them against the TransportProcessStage constants. A stage added to the enum has to
     * be listed here as well to show up in the docs.
     */
    @Schema(
        description = "Stage of the background process",
        allowableValues = {
            "PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION",
            "INITIAL_SYNCHRONIZATION",
            "IMPORT_IN_PROGRESS",
            "ROLLBACK_IN_PROGRESS",
            "COMPLETION_IN_PROGRESS",
            "POST_SYNCHRONIZATION",
            "FINALIZATION",
            "TRANSPORT_PROCESS_COMPLETED"
        }
    )
    private TransportProcessStage stage;

    @Schema(description = "Object-level transport results")
    private List<ImportProcessResultItem> resultItems;

    /**
     * Holds one entry per transported object. infoMessage, errorMessage and warningMessage split
     * the messages by severity: errorMessage is for critical failures and warningMessage for
     * failures that do not block the transport.
     */
    @Getter
    @Setter
    @ToString
    @Schema(description = "Import process result item")
    public static class ImportProcessResultItem {

        @Schema(
            description = "Object type",
            allowableValues = {
                "PACKAGE",
                "CPI_IFLOW",
                "VALUE_MAPPING",
                "SCRIPT_COLLECTION",
                "CPI_MESSAGE_MAPPING",
                "CPI_FUNCTION_LIBRARIES",
                "CPI_IMPORTED_ARCHIVES",
                "BINARY_PARAMETER",
                "STRING_PARAMETER",
                "USER_CREDENTIALS",
                "OAUTH2_CLIENT_CREDENTIALS",
                "SECURE_PARAMETER",
                "API_PROXY",
                "ENCRYPTED_KEY_VALUE_MAP",
                "KEY_VALUE_MAP"
            }
        )
        private TrackedObjectType objectType;

        @Schema(description = "Source object name")
        private String sourceObjectName;

        /**
         * As with the stage list, these strings are documentation only, and the field accepts
         * whatever constants TransportProcessStatus declares.
         */
        @Schema(
            description = "Status of the single object transport",
            allowableValues = {
                "INITIAL",
                "IN_PROGRESS",
                "OBJECT_ADDED_TO_THE_CHANGELIST",
                "OBJECT_CREATED_ON_THE_TARGET_SYSTEM",
                "OBJECT_DELETED_FROM_THE_TARGET_SYSTEM",
                "OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM",
                "HANDLED_BY_ANOTHER_TRANSPORT",
                "IMPORTED_SUCCESSFULLY",
                "REVERTED",
                "FAILED",
                "SKIPPED"
            }
        )
        private TransportProcessStatus status;

        @Schema(description = "Information-level message about object transport")
        private String infoMessage;

        @Schema(description = "Critical error occurred during object transport")
        private String errorMessage;

        @Schema(description = "Non-blocking error occurred during object transport")
        private String warningMessage;
    }
}
