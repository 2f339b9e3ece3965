/*
 * MyBatis mapper for MessageRun rows and their links to test run results, with each method bound
 * to the mapped statement of the same name. Several writes find a run by the pair of test run id
 * and inbound message id rather than by the run's own id. The int results carry MyBatis's
 * affected-row count. Link rows have their own add and delete methods, separate from deleteByIds.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.MessageRunToTestRunResultLink;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.projection.Counter;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageRunMapper {

    /**
     * Returns one row for the test run and inbound message pair. MyBatis returns null when nothing
     * matches and throws if the statement returns more than one row.
     */
    MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId);

    MessageRun selectByTestRunIdAndInboundMessageIdWithTestRunResults(String testRunId, String inboundMessageId);

    List<MessageRun> searchByCriteria(MessageRunSearchCriteria criteria);

    List<MessageRun> selectByFilter(MessageRunFilter filter);

    List<MessageRun> selectByFilterWithTestRunResults(MessageRunWithTestRunResultsFilter filter);

    /**
     * Returns Counter projections rather than MessageRun rows, filtered by both a list of test run
     * ids and a list of run statuses.
     */
    List<Counter> selectCountByTestRunIdsAndRunStatuses(List<String> testRunIds, List<MessageRunStatus> runStatuses);

    /**
     * Takes the same filter type as selectByFilter, so one filter object can give both the rows
     * and their count; the WithTestRunResults pair below works the same way.
     */
    int getCountOfMessageRunsByFilter(MessageRunFilter filter);

    int getCountOfMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter filter);

    int insert(MessageRun messageRun);

    int update(MessageRun messageRun);

    /**
     * Unlike the other keyed updates, this one also takes a Date that it passes to the statement.
     */
    int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, Date runDate);

    int saveExternalMessageIdByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String externalMessageId);

    int saveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage);

    int saveErrorMessageAndExternalMessageIdByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String externalMessageId,
                                                                           String errorMessage);

    int saveErrorMessageByTestRunId(String testRunId, String errorMessage);

    int setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage);

    int updateInboundMsgIdWithNullValuesByMessageIds(List<String> messagesToDelete);

    int addLinkBetweenMessageRunAndTestRunResult(String testRunId, String messageRunId);

    List<MessageRunToTestRunResultLink> selectMessageRunToTestRunResultLinksByTestRunResultIds(List<String> testRunResultIds);

    int deleteByIds(List<String> ids);

    int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds);

    int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunIds);

    @Flush
    List<MessageRun> flush();
}
