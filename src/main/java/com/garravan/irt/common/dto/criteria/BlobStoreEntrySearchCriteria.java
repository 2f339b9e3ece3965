/*
 * Criteria for blob store entries by id list and entry type, with a static copy method for reusing
 * the same filters.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class BlobStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> blobStoreEntryIds;
    /**
     * Name of a BlobStoreEntryType.
     */
    private String entryType;

    public BlobStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * A copy whose id list can be replaced without touching the original (the list itself is
     * copied too).
     */
    public static BlobStoreEntrySearchCriteria copyBlobStoreEntrySearchCriteria(BlobStoreEntrySearchCriteria criteria) {
        BlobStoreEntrySearchCriteria copy = new BlobStoreEntrySearchCriteria(criteria.getOrganizationId());
        // A null list stays null; otherwise the copy gets its own list, so clearing or refilling
        // it leaves the original unchanged.
        copy.setBlobStoreEntryIds(criteria.getBlobStoreEntryIds() != null ? new ArrayList<>(criteria.getBlobStoreEntryIds()) : null);
        // Strings are immutable, so the entry type is shared as is.
        copy.setEntryType(criteria.getEntryType());
        return copy;
    }
}
