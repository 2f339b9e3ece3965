/*
 * Wraps the message-run mapper so each call picks a mapper through a useBatch flag, covering
 * lookups, filtered lists and counts, status and error updates, and link rows between message runs
 * and test run results. Searches whose id lists together exceed the inherited MAX_NUMBER_OF_PARAMS
 * are split. One list is cut into parts by the inherited performPartialOperation, each part is
 * queried with a criteria copy whose other filters stay the same, and the results are appended.
 * Error messages are cut to at most 4000 characters before they are written. Filters pass
 * sort-column validation and wrapParams before they reach the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.MessageRunToTestRunResultLink;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageRunDao extends AbstractDao<MessageRunMapper> {

    /**
     * Takes the default mapper, the batch-qualified mapper and the session factory and hands all
     * three to AbstractDao; every method below gets its mapper back through
     * getMapperWithCurrentContext.
     */
    public MessageRunDao(
        MessageRunMapper mapper,
        @Qualifier("batchMessageRunMapper") MessageRunMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId);
    }

    public MessageRun selectByTestRunIdAndInboundMessageIdWithTestRunResults(String testRunId, String inboundMessageId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectByTestRunIdAndInboundMessageIdWithTestRunResults(testRunId, inboundMessageId);
    }

    /**
     * The limit is checked against the sum of all three id lists, not each list alone, so a single
     * query runs only when the total fits. For example, test run ids and inbound ids each one
     * above half the limit take the chunked path although neither list is oversized.
     */
    public List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria, boolean useBatch) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(messageRunSearchCriteria);
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(useBatch).searchByCriteria(messageRunSearchCriteria);
        }
        // The oversized id list is queried in chunks and the results are merged
        List<MessageRun> messageRuns = new ArrayList<>();
        // The chunks mutate a copy rather than the caller's criteria, so the caller's lists stay
        // intact; only the list being split is replaced, and every other filter is carried into
        // each chunk query.
        MessageRunSearchCriteria partialMessageRunSearchCriteria = messageRunSearchCriteria
            .toBuilder()
            .build();

        // Exactly one list is split, in this order: test run ids if that list alone exceeds the
        // limit, else inbound message ids if they do, else external message ids. When only the
        // total is too big, the external id list is the one handed over, even if it is short or
        // null.
        if (CollectionUtils.size(messageRunSearchCriteria.getTestRunIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                messageRunSearchCriteria.getTestRunIds(),
                partialTestRunIds -> {
                    // Each chunk overwrites the same shared copy before its query, so chunks must
                    // run one after another; results are appended in the order chunks are
                    // processed, with no removal of duplicates.
                    partialMessageRunSearchCriteria.setTestRunIds(partialTestRunIds);
                    messageRuns.addAll(getMapperWithCurrentContext(useBatch).searchByCriteria(partialMessageRunSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(messageRunSearchCriteria.getInboundMessageIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                messageRunSearchCriteria.getInboundMessageIds(),
                partialInboundMessageIds -> {
                    // Same pattern for inbound ids; the test run ids of the copy stay as the
                    // caller passed them.
                    partialMessageRunSearchCriteria.setInboundMessageIds(partialInboundMessageIds);
                    messageRuns.addAll(getMapperWithCurrentContext(useBatch).searchByCriteria(partialMessageRunSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                messageRunSearchCriteria.getExternalMessageIds(),
                partialExternalMessageIds -> {
                    // Reached whenever neither list above exceeds the limit on its own.
                    partialMessageRunSearchCriteria.setExternalMessageIds(partialExternalMessageIds);
                    messageRuns.addAll(getMapperWithCurrentContext(useBatch).searchByCriteria(partialMessageRunSearchCriteria));
                }
            );
        }
        return messageRuns;
    }

    /**
     * Sort column names are validated, then wrapParams runs, before the query; the count methods
     * below prepare their filters the same way.
     */
    public List<MessageRun> selectByFilter(MessageRunFilter messageRunFilter, boolean useBatch) {
        messageRunFilter.validateSortEntitiesColumnNames();
        messageRunFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).selectByFilter(messageRunFilter);
    }

    /**
     * Unlike selectByFilter, this also calls reorderSortEntities after wrapping, a step the
     * matching count method getCountOfMessageRunsWithTestRunResultsByFilter does not take.
     */
    public List<MessageRun> selectByFilterWithTestRunResults(MessageRunWithTestRunResultsFilter messageRunFilter, boolean useBatch) {
        messageRunFilter.validateSortEntitiesColumnNames();
        messageRunFilter.wrapParams();
        messageRunFilter.reorderSortEntities();
        return getMapperWithCurrentContext(useBatch).selectByFilterWithTestRunResults(messageRunFilter);
    }

    public List<Counter> selectCountByTestRunIdsAndRunStatuses(List<String> testRunIds, List<MessageRunStatus> runStatuses, boolean useBatch) {
        // Fetched once and reused by every chunk; the single-query branch below fetches the mapper
        // again instead.
        MessageRunMapper messageRunMapper = getMapperWithCurrentContext(useBatch);
        // CollectionUtils.size gives 0 for a null list, so null test run ids take the single-query
        // branch; runStatuses is never counted and goes whole into every query.
        int numberOfParams = CollectionUtils.size(testRunIds);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(useBatch).selectCountByTestRunIdsAndRunStatuses(testRunIds, runStatuses);
        }
        // Counters from each chunk are concatenated, so counters that share a key across chunks
        // are not merged into one.
        List<Counter> result = new ArrayList<>();
        performPartialOperation(
            numberOfParams,
            testRunIds,
            partialTestRunIds -> result.addAll(messageRunMapper.selectCountByTestRunIdsAndRunStatuses(partialTestRunIds, runStatuses))
        );
        return result;
    }

    public int getCountOfMessageRunsByFilter(MessageRunFilter messageRunFilter, boolean useBatch) {
        messageRunFilter.validateSortEntitiesColumnNames();
        messageRunFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).getCountOfMessageRunsByFilter(messageRunFilter);
    }

    public int getCountOfMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter, boolean useBatch) {
        messageRunFilter.validateSortEntitiesColumnNames();
        messageRunFilter.wrapParams();
        return getMapperWithCurrentContext(useBatch).getCountOfMessageRunsWithTestRunResultsByFilter(messageRunFilter);
    }

    /**
     * The error message is cut on the caller's object itself, so the caller sees the shortened
     * text afterwards. StringUtils.substring returns null for null and a shorter string unchanged;
     * a 5000-character message keeps indexes 0 to 3999.
     */
    public int insert(MessageRun messageRun, boolean useBatch) {
        messageRun.setErrorMessage(StringUtils.substring(messageRun.getErrorMessage(), 0, 4000));
        return getMapperWithCurrentContext(useBatch).insert(messageRun);
    }

    /**
     * Same 4000-character cut as insert, also written back into the passed object.
     */
    public int update(MessageRun messageRun, boolean useBatch) {
        messageRun.setErrorMessage(StringUtils.substring(messageRun.getErrorMessage(), 0, 4000));
        return getMapperWithCurrentContext(useBatch).update(messageRun);
    }

    public int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, Date sendingDate, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, sendingDate);
    }

    public int saveExternalMessageIdByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String externalMessageId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).saveExternalMessageIdByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, externalMessageId);
    }

    public int saveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage, boolean useBatch) {
        // Only the argument is cut here; there is no object to change.
        return getMapperWithCurrentContext(useBatch).saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, StringUtils.substring(errorMessage, 0, 4000));
    }

    public int saveErrorMessageAndExternalMessageIdByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String errorMessage,
        String externalMessageId,
        boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).saveErrorMessageAndExternalMessageIdByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            StringUtils.substring(errorMessage, 0, 4000),
            externalMessageId
        );
    }

    public int saveErrorMessageByTestRunId(String testRunId, String errorMessage, boolean useBatch) {
        // Same cut, keyed by test run id alone.
        return getMapperWithCurrentContext(useBatch).saveErrorMessageByTestRunId(testRunId, StringUtils.substring(errorMessage, 0, 4000));
    }

    public int setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String errorMessage,
        boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            StringUtils.substring(errorMessage, 0, 4000)
        );
    }

    public int updateInboundMsgIdWithNullValuesByMessageIds(List<String> messageIds, boolean useBatch) {
        // The method reference binds the mapper once, when this method runs, so every call the
        // inherited helper makes with the id list goes to that same mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            messageIds,
            getMapperWithCurrentContext(useBatch)::updateInboundMsgIdWithNullValuesByMessageIds
        );
    }

    public int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId);
    }

    /**
     * Overload without the flag: the mapper comes from the no-argument
     * getMapperWithCurrentContext.
     */
    public int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId) {
        return getMapperWithCurrentContext().addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId);
    }

    public List<MessageRunToTestRunResultLink> selectMessageRunToTestRunResultLinksByTestRunResultIds(List<String> testRunResultIds) {
        // The id list goes to the mapper whole, without the splitting the other list-taking
        // methods here apply.
        return getMapperWithCurrentContext().selectMessageRunToTestRunResultLinksByTestRunResultIds(testRunResultIds);
    }

    public int deleteByIds(List<String> ids, boolean useBatch) {
        // As in updateInboundMsgIdWithNullValuesByMessageIds, the list and a mapper bound at call
        // time go to the inherited helper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(useBatch)::deleteByIds
        );
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            messageRunIds,
            getMapperWithCurrentContext(useBatch)::deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds
        );
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testRunResultIds,
            getMapperWithCurrentContext(useBatch)::deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds
        );
    }

    public List<MessageRun> flush(boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).flush();
    }

    /**
     * Null lists count as zero; for example 3 test run ids, null inbound ids and 2 external ids
     * give 5.
     */
    private int getNumberOfElementsInAllLists(MessageRunSearchCriteria messageRunSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(messageRunSearchCriteria.getTestRunIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageRunSearchCriteria.getInboundMessageIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageRunSearchCriteria.getExternalMessageIds());
        return numberOfElementsInAllLists;
    }

}
