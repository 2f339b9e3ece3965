/*
 * Binds the transports table's request body and turns it into a TransportFilter for one
 * organization. Jackson fills the fields, and toTransportFilter hands each value to the matching
 * setter of a new filter. Sort entities are passed on only when present. Every other value, paging
 * included, is passed on even when it is null or 0.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TransportFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request body for the transports table. Column filters bind to the upper-case column keys, the
 * rest by field name.
 */
@Getter
@Setter
@ToString
public class TransportFilterRequest {

    /**
     * Applied only when non-null, so a body without sort entries keeps the filter's own initial
     * sort entities instead of overwriting them with null.
     */
    private List<SortEntity> sortEntities;
    /**
     * Primitive ints, so a body that omits them binds 0. Both are passed on as they are: a page
     * size of 25 with 50 skipped selects the third page.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    @JsonProperty("TECHNICAL_TRANSPORT_ID")
    private String technicalTransportId;
    @JsonProperty("STATUS")
    private String status;
    @JsonProperty("NAME")
    private String name;
    @JsonProperty("LANDSCAPE_NAME")
    private String landscapeName;
    @JsonProperty("IMPORTED_BY")
    private String importedBy;
    @JsonProperty("ASSIGNED_REVIEWER")
    private String assignedReviewer;
    @JsonProperty("PLATFORM")
    private String platform;
    @JsonProperty("EXTERNAL_ID")
    private String externalId;
    @JsonProperty("BATCH_ID")
    private String batchId;
    @JsonProperty("TRANSPORT_TYPE")
    private String transportType;
    /**
     * Bound as strings, not booleans, so an absent column filter stays null and is not read as
     * false.
     */
    @JsonProperty("ACTIVE")
    private String activeStr;
    @JsonProperty("VALID")
    private String validStr;
    @JsonProperty("SCHEDULED")
    private String scheduledStr;
    @JsonProperty("SCHEDULED_BY")
    private String scheduledBy;
    private String technicalTicketIdOrName;
    private List<String> ticketIds;

    /**
     * The raw values are copied as they are; the filter wraps them itself. A null request gives a
     * filter without conditions.
     */
    public static TransportFilter toTransportFilter(TransportFilterRequest request, String organizationId) {
        // Created before the null check, so even a null request yields a filter that carries the
        // organization id.
        TransportFilter transportFilter = new TransportFilter(organizationId);
        if (request == null) {
            return transportFilter;
        }
        if (request.getSortEntities() != null) {
            transportFilter.setSortEntities(request.getSortEntities());
        }
        // Paging values are always copied, since an int cannot be absent.
        transportFilter.setCountOfObjectsOnPage(request.getCountOfObjectsOnPage());
        transportFilter.setCountOfSkippedObjects(request.getCountOfSkippedObjects());
        transportFilter.setTechnicalTransportId(request.getTechnicalTransportId());
        transportFilter.setStatus(request.getStatus());
        transportFilter.setName(request.getName());
        transportFilter.setLandscapeName(request.getLandscapeName());
        transportFilter.setImportedBy(request.getImportedBy());
        transportFilter.setAssignedReviewer(request.getAssignedReviewer());
        transportFilter.setPlatform(request.getPlatform());
        transportFilter.setExternalId(request.getExternalId());
        transportFilter.setBatchId(request.getBatchId());
        transportFilter.setTransportType(request.getTransportType());
        transportFilter.setActiveStr(request.getActiveStr());
        transportFilter.setValidStr(request.getValidStr());
        transportFilter.setScheduledStr(request.getScheduledStr());
        transportFilter.setScheduledBy(request.getScheduledBy());
        transportFilter.setTechnicalTicketIdOrName(request.getTechnicalTicketIdOrName());
        transportFilter.setTicketIds(request.getTicketIds());
        return transportFilter;
    }
}
