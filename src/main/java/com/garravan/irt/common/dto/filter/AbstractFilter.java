/*
 * Serves as the base of the paged, sortable table filters. A subclass lists its sortable columns,
 * and validateSortEntitiesColumnNames rejects any other column before the query is run. wrapParams
 * in each subclass turns the raw texts into LIKE patterns with the helpers below, and
 * convertStringToBoolean reads yes/no texts. A caller validates the sort columns, calls wrapParams
 * once and then queries.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the paged, sorted table filters. The organization scopes the query, the sort entities
 * become the ORDER BY clause and the two counts the page (limit and offset).
 */
@Getter
@Setter
@ToString
public abstract class AbstractFilter {

    protected String organizationId;
    /**
     * Starts as an empty list so that code can add sorts without a null check; a setter can still
     * set it to null, which validateSortEntitiesColumnNames treats as no sorts.
     */
    protected List<SortEntity> sortEntities = new ArrayList<>();
    /**
     * The page size and the offset both stay 0 when only the one-argument constructor is used.
     */
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;

    protected AbstractFilter(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * A request without sort entities gets an empty (mutable) list, as the one-argument form does.
     */
    protected AbstractFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects) {
        this.organizationId = organizationId;
        this.sortEntities = sortEntities != null ? sortEntities : new ArrayList<>();
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    /**
     * Normalizes the raw filter values (LIKE patterns, enum lists) before the filter is queried.
     */
    public abstract void wrapParams();

    /**
     * The column names a caller may sort by; sort column names reach the SQL as they are, so only
     * these are let through.
     */
    public abstract List<String> getPossibleColumnNames();

    /**
     * Any column name outside the subclass's list stops the request. For example, with possible
     * columns [TITLE] and a sort on NAME, the message is "Sorting by column 'NAME' is not
     * supported. Possible columns: [TITLE]". A null or empty sort list passes.
     */
    public void validateSortEntitiesColumnNames() {
        if (CollectionUtils.isEmpty(sortEntities)) {
            return;
        }
        List<String> possibleColumnNames = getPossibleColumnNames();
        for (SortEntity sortEntity : sortEntities) {
            // A null sort entity is rejected as well, and the message then shows the column as
            // null.
            if (sortEntity == null || !possibleColumnNames.contains(sortEntity.getColumnName())) {
                throw new ApplicationException(String.format(
                    "Sorting by column '%s' is not supported. Possible columns: %s",
                    sortEntity == null ? null : sortEntity.getColumnName(),
                    possibleColumnNames
                ));
            }
        }
    }

    /**
     * Turns a search text into a "contains" LIKE pattern. A text that already holds a '%' wildcard
     * is taken as the caller's own pattern and only trimmed. Null stays null.
     */
    protected String wrapParamForLikeStatementIfNeedsWithIgnoringNull(String param) {
        if (param == null) {
            return null;
        }
        // For example, " abc " becomes "%abc%" and "a%c" stays "a%c". An empty text becomes "%%",
        // and '_' is not treated as a wildcard, so "a_c" becomes "%a_c%".
        String trimmedParam = param.trim();
        if (trimmedParam.contains("%")) {
            return trimmedParam;
        }
        return "%" + trimmedParam + "%";
    }

    /**
     * Same as wrapParamForLikeStatementIfNeedsWithIgnoringNull, but an empty or blank text also
     * gives null (no condition).
     */
    protected String wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(String param) {
        // Without this check, "" or "   " would become "%%"; here they give null instead.
        if (StringUtils.isBlank(param)) {
            return null;
        }
        return wrapParamForLikeStatementIfNeedsWithIgnoringNull(param);
    }

    /**
     * "true"/"yes"/"on"/"y"/"t" give TRUE, "false"/"no"/"off"/"n"/"f" give FALSE (ignoring case and
     * surrounding spaces); null, blank or any other text gives null (no condition).
     */
    protected Boolean convertStringToBoolean(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return BooleanUtils.toBooleanObject(value.trim().toLowerCase());
    }
}
