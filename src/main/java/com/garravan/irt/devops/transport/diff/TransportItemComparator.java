package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

/**
 * Compares two versions of the object of a transport item; the context holds the transport's
 * entities around that item.
 */
public interface TransportItemComparator<T> {

    T compare(CompareObjectsRequest compareObjectsRequest, TransportEntitiesContext transportEntitiesContext, boolean batchMode);
}
