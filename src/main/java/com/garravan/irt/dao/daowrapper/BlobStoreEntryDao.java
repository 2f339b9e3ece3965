/*
 * Reads, writes and searches BlobStoreEntry rows through a BlobStoreEntryMapper obtained from
 * AbstractDao, and most operations come both with an explicit batch flag and without one. Criteria
 * searches give the caller's id list to the inherited performPartialOperation, set each part on a
 * copy of the criteria, and join every part's results into one list. getDecompressedEntry loads an
 * entry and decompresses it in place before returning it, and fails if the id and organization
 * match nothing.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class BlobStoreEntryDao extends AbstractDao<BlobStoreEntryMapper> {
    /**
     * The default mapper, the one qualified "batchBlobStoreEntryMapper" and the session factory
     * are all handed to AbstractDao.
     */
    public BlobStoreEntryDao(BlobStoreEntryMapper simpleMapper,
                             @Qualifier("batchBlobStoreEntryMapper")
                                     BlobStoreEntryMapper batchMapper,
                             SqlSessionFactory sqlSessionFactory) {
        super(simpleMapper, batchMapper, sqlSessionFactory);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByIdAndOrganizationId(id, organizationId);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Long getPayloadsSizeSum(String entryType, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getPayloadsSizeSum(entryType, organizationId);
    }

    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }

    /**
     * Takes its batch flag from isBatchContext() and then behaves exactly like the two-argument
     * overload.
     */
    public int deleteByIds(List<String> ids) {
        return deleteByIds(ids, isBatchContext());
    }

    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria) {
        return searchByCriteria(blobStoreEntrySearchCriteria, getMapperWithCurrentContext()::searchWithPayloadsByCriteria);
    }

    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, boolean batch) {
        return searchByCriteria(blobStoreEntrySearchCriteria, getMapperWithCurrentContext(batch)::searchWithPayloadsByCriteria);
    }

    public List<BlobStoreEntry> searchWithoutPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, boolean batch) {
        return searchByCriteria(blobStoreEntrySearchCriteria, getMapperWithCurrentContext(batch)::searchWithoutPayloadsByCriteria);
    }

    /**
     * Uses the no-flag mapper. A missing entry raises IllegalArgumentException naming the id, and
     * an IOException from decompress() propagates to the caller.
     */
    public BlobStoreEntry getDecompressedEntry(String entryId, String organizationId) throws IOException {
        BlobStoreEntry blobStoreEntry = getMapperWithCurrentContext().getByIdAndOrganizationId(entryId, organizationId);
        if (blobStoreEntry == null) {
            throw new IllegalArgumentException("Entry with id " + entryId + " wasn't found!");
        }
        // decompress() changes the loaded entry itself, so the object returned is the same
        // instance the mapper produced.
        blobStoreEntry.decompress();
        return blobStoreEntry;
    }

    public int insert(BlobStoreEntry blobStoreEntry) {
        return getMapperWithCurrentContext().insert(blobStoreEntry);
    }

    public int insert(BlobStoreEntry blobStoreEntry, boolean batch) {
        return getMapperWithCurrentContext(batch).insert(blobStoreEntry);
    }

    public BlobStoreEntry getById(String payloadId, boolean batch) {
        return getMapperWithCurrentContext(batch).getById(payloadId);
    }

    public BlobStoreEntry getById(String payloadId) {
        return getMapperWithCurrentContext().getById(payloadId);
    }


    public int update(BlobStoreEntry blobStoreEntry) {
        return getMapperWithCurrentContext().update(blobStoreEntry);
    }

    public int update(BlobStoreEntry blobStoreEntry, boolean batch) {
        return getMapperWithCurrentContext(batch).update(blobStoreEntry);
    }

    public int updateOnlyMetadata(BlobStoreEntry blobStoreEntry, boolean batch) {
        return getMapperWithCurrentContext(batch).updateOnlyMetadata(blobStoreEntry);
    }


    /**
     * method is a mapper method bound before this call, so the public overload decides which
     * mapper runs. Results from all parts are appended in call order with ArrayList.addAll, so
     * duplicates across parts are kept.
     */
    private List<BlobStoreEntry> searchByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, Function<BlobStoreEntrySearchCriteria, List<BlobStoreEntry>> method) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(blobStoreEntrySearchCriteria);
        List<BlobStoreEntry> blobStoreEntries = new ArrayList<>();

        // Only this copy ever receives setBlobStoreEntryIds calls, so the caller's criteria object
        // is never given a partial id list.
        BlobStoreEntrySearchCriteria partialBlobStoreEntrySearchCriteria = BlobStoreEntrySearchCriteria.copyBlobStoreEntrySearchCriteria(blobStoreEntrySearchCriteria);

        // This is read once from the original before any part runs, so the lambda's overwrites of
        // the copy cannot change the list handed to performPartialOperation.
        List<String> initialBlobStoreEntryIds = blobStoreEntrySearchCriteria.getBlobStoreEntryIds();

        // query per sublist of ids on a copy of the criteria and collect all results
        performPartialOperation(numberOfElementsInAllLists, initialBlobStoreEntryIds, partialList -> {
            partialBlobStoreEntrySearchCriteria.setBlobStoreEntryIds(partialList);
            blobStoreEntries.addAll(method.apply(partialBlobStoreEntrySearchCriteria));
        });
        return blobStoreEntries;
    }

    /**
     * Counts only blobStoreEntryIds. CollectionUtils.size treats null as 0, so criteria with 1,200
     * ids yield 1200 and criteria with no id list yield 0.
     */
    private int getNumberOfElementsInAllLists(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(blobStoreEntrySearchCriteria.getBlobStoreEntryIds());
        return numberOfElementsInAllLists;
    }

}
