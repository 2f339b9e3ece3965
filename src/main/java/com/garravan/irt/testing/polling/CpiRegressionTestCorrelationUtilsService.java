/*
 * Recognises correlation ids on CPI message processing logs that start with "IRT|" or "IRT_conf|"
 * and splits them into an id object that exposes an inbound message id and a test run id. The two
 * check methods take that parsed object, reject a null result or missing parts, and the second one
 * also checks stored test run results. That check tells whether a matching result is still waiting
 * for its message.
 */
package com.garravan.irt.testing.polling;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;

import java.util.Collections;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class CpiRegressionTestCorrelationUtilsService {

    private final TestRunResultDao testRunResultDao;

    /**
     * Returns null for an empty id or any other prefix. StringUtils.split drops empty tokens, so
     * "IRT|m1|r1" yields [IRT, m1, r1] and tokens 1 and 2 are passed on. By contrast, "IRT|m1" or
     * "IRT||r1" yields only two tokens, and index 2 throws ArrayIndexOutOfBoundsException.
     */
    public RegressionTestCorrelationId tryParseRegressionTestCorrelationId(MessageProcessingLog messageProcessingLog) {
        String correlationId = messageProcessingLog.getCorrelationId();

        if (StringUtils.isEmpty(correlationId) || !(correlationId.startsWith("IRT|") || correlationId.startsWith("IRT_conf|"))) {
            return null;
        }

        String[] splittedCorrelationId = StringUtils.split(correlationId, "|");

        return new RegressionTestCorrelationId(
                correlationId,
                splittedCorrelationId[1],
                splittedCorrelationId[2]
        );
    }

    public boolean checkIfInboundMessageIdAndTestRunIdAreNotNull(RegressionTestCorrelationId regressionTestCorrelationId) {
        return regressionTestCorrelationId != null && regressionTestCorrelationId.getInboundMessageId() != null && regressionTestCorrelationId.getTestRunId() != null;
    }

    /**
     * Repeats the null checks of the method above, then loads the organization's results for that
     * inbound message id within that single test run.
     */
    public boolean checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
            RegressionTestCorrelationId regressionTestCorrelationId,
            String organizationId
    ) {
        if (regressionTestCorrelationId == null || regressionTestCorrelationId.getInboundMessageId() == null || regressionTestCorrelationId.getTestRunId() == null) {
            return false;
        }

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setInboundMessageId(regressionTestCorrelationId.getInboundMessageId());
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(regressionTestCorrelationId.getTestRunId()));

        Set<TestRunResultStatus> actualTestRunResultStatuses = Utils.getValuesSet(
                testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false),
                TestRunResult::getResultStatus
        );

        // Returns true only if at least one matching result is NOT_RECEIVED; no results, or
        // results in other statuses only, give false.
        return actualTestRunResultStatuses.contains(TestRunResultStatus.NOT_RECEIVED);
    }

}
