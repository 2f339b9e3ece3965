/*
 * Wrappers extend this with their mapper type and call the protected helpers. Mapper choice reads
 * the SqlSessionHolder that mybatis-spring binds to the transaction under the session factory, so
 * it must be the same factory the templates use. The id list helpers copy the input into a list,
 * cut it into consecutive sublists and run one statement per sublist.
 */
package com.garravan.irt.dao.daowrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Base of the DAO wrappers: each holds its mapper twice, on the default and on the batch session
 * template, and picks one per call. Long id lists are sent in chunks, since databases limit the
 * number of parameters of one statement.
 */
public abstract class AbstractDao<T> {

    /**
     * Upper bound of bind parameters per statement, counting every element of every list passed in
     * one call.
     */
    protected static final int MAX_NUMBER_OF_PARAMS = 2000;

    private final T mapper;
    private final T batchMapper;
    private final SqlSessionFactory sqlSessionFactory;

    protected AbstractDao(T mapper, T batchMapper, SqlSessionFactory sqlSessionFactory) {
        this.mapper = mapper;
        this.batchMapper = batchMapper;
        this.sqlSessionFactory = sqlSessionFactory;
    }

    /**
     * The mapper of the session type asked for, unless a session is open in the transaction in
     * progress: a transaction keeps the executor type of the first session opened in it, and the two
     * may not be mixed there.
     */
    protected T getMapperWithCurrentContext(boolean batch) {
        ExecutorType executorTypeOfTransaction = executorTypeOfTransaction();
        // E.g. a transaction whose first statement used the batch template returns batchMapper
        // even for batch=false; with no session bound to a transaction, the flag alone decides.
        return (executorTypeOfTransaction != null ? executorTypeOfTransaction == ExecutorType.BATCH : batch) ? batchMapper : mapper;
    }

    /**
     * The mapper that fits the transaction in progress, the default one outside a transaction.
     */
    protected T getMapperWithCurrentContext() {
        return getMapperWithCurrentContext(false);
    }

    protected boolean isBatchContext() {
        return executorTypeOfTransaction() == ExecutorType.BATCH;
    }

    private ExecutorType executorTypeOfTransaction() {
        // mybatis-spring binds its holder under the factory as key only while transaction
        // synchronization is active, so outside a transaction this is null.
        SqlSessionHolder holder = (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);
        return holder != null ? holder.getExecutorType() : null;
    }

    /**
     * Hands the values to the operation in chunks small enough that, with the other
     * numberOfElementsInAllLists - values.size() parameters of the statement, no call exceeds the
     * limit. With no values the operation runs once, on the values as given.
     */
    protected <V> void performPartialOperation(int numberOfElementsInAllLists, List<V> values, Consumer<List<V>> operation) {
        // Null or empty still calls the operation once, so the operation must accept an empty or
        // null list.
        if (CollectionUtils.isEmpty(values)) {
            operation.accept(values);
            return;
        }
        int otherParams = numberOfElementsInAllLists - CollectionUtils.size(values);
        // E.g. 2500 parameters in total with 2000 values leaves 500 others, a chunk size of 1500,
        // and chunks of 1500 and 500; with 2000 or more other parameters the chunk size falls to
        // 1.
        int chunkSize = Math.max(1, MAX_NUMBER_OF_PARAMS - otherParams);
        // Copies because partition needs a List and returns views backed by it.
        for (List<V> chunk : ListUtils.partition(new ArrayList<>(values), chunkSize)) {
            operation.accept(chunk);
        }
    }

    /**
     * Applies the statement to the ids chunk by chunk and sums the counts; no ids, no statement.
     */
    protected int applyMethodWithStringCollectionArgumentAndThatReturnInt(Collection<String> ids, Function<List<String>, Integer> method) {
        int result = 0;
        if (CollectionUtils.isEmpty(ids)) {
            return result;
        }
        // E.g. 4500 ids give chunks of 2000, 2000 and 500, three statements whose counts are
        // added; under the batch session those counts are not row counts.
        for (List<String> chunk : ListUtils.partition(new ArrayList<>(ids), MAX_NUMBER_OF_PARAMS)) {
            result += method.apply(chunk);
        }
        return result;
    }

    protected void applyMethodWithStringCollectionArgumentAndThatReturnVoid(Collection<String> ids, Consumer<List<String>> method) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        ListUtils.partition(new ArrayList<>(ids), MAX_NUMBER_OF_PARAMS).forEach(method);
    }

    /**
     * Runs the select per chunk of ids and appends the rows; no ids, no statement.
     */
    protected <R> List<R> selectInParts(Collection<String> ids, Function<List<String>, List<R>> method) {
        List<R> result = new ArrayList<>();
        // Rows are appended in chunk order; duplicates across chunks are kept.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(ids, partialIds -> result.addAll(method.apply(partialIds)));
        return result;
    }

    /**
     * Index of the longest of the lists, the first one on a tie.
     */
    protected static int indexOfLongestList(List<? extends List<?>> lists) {
        // E.g. sizes 3, 5, 5 give 1; an empty outer list still gives 0, which indexes nothing.
        int longest = 0;
        for (int i = 1; i < lists.size(); i++) {
            if (lists.get(i).size() > lists.get(longest).size()) {
                longest = i;
            }
        }
        return longest;
    }

    /**
     * An empty list in a criteria matches nothing, while null means no filter.
     */
    protected static boolean isEmptyButNotNull(Collection<?> values) {
        return values != null && values.isEmpty();
    }
}
