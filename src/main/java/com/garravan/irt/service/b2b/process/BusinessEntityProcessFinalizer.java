/*
 * Marks a registered business-entity process as finished. It stamps the end time and duration,
 * then sets COMPLETED or FAILED depending on whether an error message was passed. The pipeline's
 * finish routes call it as a Camel bean and bind the processId and errorMessage headers to its
 * parameters. The context comes from the manager's cache and is changed in place, so every
 * component holding it sees the final state.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessStage;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class BusinessEntityProcessFinalizer {

    private final BusinessEntityProcessManager businessEntityProcessManager;

    /**
     * On the normal finish route no errorMessage header is set, so the parameter is null. The
     * failure route sets it before calling.
     */
    @SuppressWarnings("unused")
    public BusinessEntityProcessAbstractContext finishBusinessEntityProcessIfRegistered(@Header("processId") String processId,
                                                                                        @Header("errorMessage") String errorMessage) {
        log.debug("#finishBusinessEntityProcessIfRegistered, processId = {}, errorMessage = {}", processId, errorMessage);
        // If nothing is cached under processId, the manager throws ApplicationException and
        // nothing is marked.
        BusinessEntityProcessAbstractContext businessEntityProcessAbstractContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        businessEntityProcessAbstractContext.setFinished(true);
        businessEntityProcessAbstractContext.setEndTime(new Date());
        // Duration is the difference in epoch milliseconds. For example, a start of 1000 and an
        // end of 4500 store 3500.
        businessEntityProcessAbstractContext.setDuration(businessEntityProcessAbstractContext.getEndTime().getTime() - businessEntityProcessAbstractContext.getStartTime().getTime());
        // A null, empty or whitespace-only message counts as success.
        if (StringUtils.isBlank(errorMessage)) {
            businessEntityProcessAbstractContext.setStage(BusinessEntityProcessStage.COMPLETED);
            businessEntityProcessAbstractContext.logProgress(
                    "%s is completed".formatted(businessEntityProcessAbstractContext.getProcessTitle())
            );
        } else {
            businessEntityProcessAbstractContext.setStage(BusinessEntityProcessStage.FAILED);
            businessEntityProcessAbstractContext.logProgress(
                    "%s is failed".formatted(businessEntityProcessAbstractContext.getProcessTitle())
            );
            // Keeps the full text, including the stack trace the failure route adds, for later
            // inspection.
            businessEntityProcessAbstractContext.setErrorMessage(errorMessage);
        }
        // The returned context becomes the exchange body, which the finish route logs as
        // ${body.processTitle}.
        return businessEntityProcessAbstractContext;
    }
}
