/*
 * Filters a page of integration objects, either for one agent or for one platform, through partial
 * text matches, object types and a change-by user. The callers' order matters:
 * initMappedSapUserNames reads the raw changeBy, wrapParams then turns the texts into LIKE
 * patterns and resolves the typed type name into enum types, and
 * eraseRedundantSortsAndAddDefaultSortsIfNecessary trims the sorts for the chosen platform.
 * Validation accepts the columns of both platform kinds, and the erase step later drops the ones
 * that do not apply.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Page of integration objects of one agent, or of every agent of one platform.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectFilter extends AbstractFilter {

    private static final List<String> COMMON_COLUMN_NAMES = Arrays.asList(
        "TITLE",
        "OBJECT_TYPE",
        "CHANGE_BY",
        "LAST_CHANGE_DATE",
        "TEST_CASES_COUNT"
    );
    private static final List<String> CPI_COLUMN_NAMES = Arrays.asList(
        "TECHNICAL_NAME",
        "PACKAGE_NAME",
        "VERSION"
    );
    private static final List<String> PRO_COLUMN_NAMES = Arrays.asList(
        "SENDER_COMPONENT",
        "INTERFACE_NAME",
        "RECEIVER_COMPONENT",
        "PROCESSING_TYPE"
    );
    /**
     * ListUtils.union concatenates the three lists, so the validation accepts the common, CPI and
     * PRO columns together.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = ListUtils.union(
        COMMON_COLUMN_NAMES, ListUtils.union(CPI_COLUMN_NAMES, PRO_COLUMN_NAMES)
    );

    private String agentId;
    private Platform platform;
    private Boolean deleted;

    /**
     * Free-text filters, matched partially.
     */
    private String title;
    private String objectTypeName;
    private String changeBy;
    private String technicalName;
    private String packageName;
    private String senderComponent;
    private String interfaceName;
    private String receiverComponent;

    /**
     * Set in code or resolved from objectTypeName by wrapParams.
     */
    private List<IntegrationObjectType> objectTypes;

    /**
     * SAP user names whose IRT user matches changeBy.
     */
    private List<String> mappedSapUserNames = new ArrayList<>();

    public IntegrationObjectFilter(String organizationId) {
        super(organizationId);
    }

    public IntegrationObjectFilter(String organizationId, String agentId) {
        super(organizationId);
        this.agentId = agentId;
    }

    @Override
    public void wrapParams() {
        // The type name is trimmed and resolved through
        // IntegrationObjectType.convertFromPartOfShortTitle, instead of being turned into a LIKE
        // pattern like the other texts.
        objectTypeName = Objects.nonNull(objectTypeName) ? objectTypeName.trim() : null;
        if (StringUtils.isNotBlank(objectTypeName)) {
            List<IntegrationObjectType> resolvedObjectTypes = IntegrationObjectType.convertFromPartOfShortTitle(objectTypeName);
            // Types already set in code are kept only where the typed name also matches them:
            // preset types A and B with resolved types B and C leave B. An empty intersection
            // stays an empty list, not null.
            objectTypes = CollectionUtils.isNotEmpty(objectTypes)
                ? ListUtils.intersection(objectTypes, resolvedObjectTypes)
                : resolvedObjectTypes;
        }
        title = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(title);
        changeBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(changeBy);
        technicalName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(technicalName);
        packageName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(packageName);
        senderComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(senderComponent);
        interfaceName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(interfaceName);
        receiverComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(receiverComponent);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Must run before wrapParams, on the text the user typed.
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        // A blank changeBy or an empty map adds nothing. The list is never cleared here, so each
        // further call appends to what it already holds.
        if (StringUtils.isBlank(changeBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            // For example, with changeBy " admin " and the entry U1 to "Admin User", the value
            // contains "admin" when case is ignored, so U1 is added. An entry whose value is null
            // never matches.
            if (StringUtils.containsIgnoreCase(entry.getValue(), changeBy.trim())) {
                mappedSapUserNames.add(entry.getKey());
            }
        }
    }

    /**
     * Drops sorts on columns the platform's objects do not have (CPI columns for PRO and the
     * other way round), then sorts by title when no sort is left.
     */
    public void eraseRedundantSortsAndAddDefaultSortsIfNecessary(Platform platform) {
        if (sortEntities == null) {
            sortEntities = new ArrayList<>();
        }
        // Uses the argument, not the platform field. Any platform other than PRO, including null,
        // drops the PRO columns. For PRO, the sorts VERSION DESC then TITLE ASC leave only TITLE
        // ASC.
        List<String> redundantColumnNames = Platform.PRO.equals(platform) ? CPI_COLUMN_NAMES : PRO_COLUMN_NAMES;
        sortEntities.removeIf(sortEntity -> redundantColumnNames.contains(sortEntity.getColumnName()));
        if (sortEntities.isEmpty()) {
            // Ensures the page still has an order after every requested sort was dropped, or when
            // none was given.
            sortEntities.add(new SortEntity("TITLE", SortEntity.SortDirection.ASC));
        }
    }
}
