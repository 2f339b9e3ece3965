/*
 * Carries the body of a test run result search and turns it into TestRunResultSearchCriteria. The
 * caller passes in the organization id, since the request has no field for it. Filters are handed
 * on as given, except that the two id lists go through IrtUtils.nullIfEmpty and the single
 * expected message id is wrapped into a list.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrunresult;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Dto for Test Run Results search.
 */
@Schema(description = "Test run results search request")
@Getter
@Setter
@ToString
public class TestRunResultsSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testRunResultIds;

    @Schema(defaultValue = "[]")
    private List<String> testRunIds;

    @Schema(nullable = true)
    private String inboundMessageId;

    @Schema(nullable = true)
    private String groupId;

    @Schema(nullable = true)
    private String expectedMessageId;

    @Schema(nullable = true)
    private String receiverHash;

    @Schema(nullable = true)
    private String orderNumber;

    @Schema(nullable = true)
    private MessageProcessingStage stage;

    @Schema(nullable = true)
    private ProcessingType processingType;

    @Schema(nullable = true)
    private FileType messageType;

    @Schema(nullable = true)
    private TestRunResultStatus resultStatus;

    /**
     * Hidden from the generated OpenAPI schema, so the docs leave out this field, externalId and
     * externalMessageId, though all three still flow into the criteria.
     */
    @Schema(hidden = true)
    private String remotePayloadId;

    @Schema(hidden = true)
    private String externalId;

    @Schema(hidden = true)
    private String externalMessageId;

    /**
     * Arguments are positional, so their order must match the TestRunResultSearchCriteria
     * constructor; testRunResultIds goes last there though it is declared first here.
     */
    public TestRunResultSearchCriteria toTestRunResultSearchCriteria(String organizationId) {
        return new TestRunResultSearchCriteria(
                organizationId,
                IrtUtils.nullIfEmpty(testRunIds),
                inboundMessageId,
                groupId,
                expectedMessageId != null ? List.of(expectedMessageId) : null,
                receiverHash,
                orderNumber,
                stage,
                processingType,
                messageType,
                resultStatus,
                remotePayloadId,
                externalId,
                externalMessageId,
                IrtUtils.nullIfEmpty(testRunResultIds)
        );
    }
}
