/*
 * MyBatis mapper for blob store entries, scoped by organization where an organization id is
 * passed. Searches come in two forms, with or without payloads. Updates can rewrite the whole
 * entry or only its metadata.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BlobStoreEntryMapper {

    BlobStoreEntry getById(String id);

    BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Sum of the (stored) payload sizes of the entries of the type; null when there is none.
     */
    Long getPayloadsSizeSum(String entryType, String organizationId);

    List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria);

    /**
     * The entries' metadata, payload left null.
     */
    List<BlobStoreEntry> searchWithoutPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria);

    /**
     * Fills the id when the entry has none.
     */
    int insert(BlobStoreEntry blobStoreEntry);

    int update(BlobStoreEntry blobStoreEntry);

    /**
     * Everything but the payload and its size.
     */
    int updateOnlyMetadata(BlobStoreEntry blobStoreEntry);

    /**
     * Bulk delete by id alone; the result is the number of rows removed.
     */
    int deleteByIds(List<String> ids);
}
