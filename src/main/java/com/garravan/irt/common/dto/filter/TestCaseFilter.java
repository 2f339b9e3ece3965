/*
 * Carries the search criteria for listing test cases: free-text fields, enum filters typed as
 * text, id lists, two loading flags and the paging and sorting inherited from AbstractFilter.
 * Callers fill it through the constructors or setters and then call wrapParams, which trims the
 * enum text, converts it into enum lists and rewrites the text fields in place for LIKE matching.
 * Sorting is adjusted by validateSortEntitiesColumnNames and addDefaultSortsIfNecessary, which
 * both change the shared sortEntities list. copyTestCaseFilter builds a second instance holding
 * the same references.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@ToString(callSuper = true)
public class TestCaseFilter extends AbstractFilter {

    /**
     * Returned by getPossibleColumnNames; TEST_OBJECTS_COUNT and TEST_SUITES_COUNT are the names
     * that validateSortEntitiesColumnNames rewrites the TEST_OBJECT and TEST_SUITE aliases to, so
     * dropping them would leave those aliases mapped to names outside this list.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
            "CREATION_DATE",
            "AGENT_SYSTEM_ID",
            "AGENT_OBJECT_TYPE",
            "AGENT_OBJECT_TITLE",
            "TITLE",
            "MESSAGE",
            "PARTNER",
            "LANDSCAPE_NAME",
            "RECEIVED_INBOUND_COUNT",
            "RECEIVED_OUTBOUND_COUNT",
            "TEST_RUNS_COUNT",
            "LAST_TEST_RUN_STATUS",
            "LAST_TEST_RUN_DURATION",
            "TEST_CASE_TYPE",
            "CREATED_BY",
            "HAS_CONFIDENTIAL_DATA",
            "TEST_OBJECTS_COUNT",
            "TEST_SUITES_COUNT"
    );

    private @Getter @Setter String agentSystemId;
    /**
     * Raw text typed by the caller; wrapParams trims it and turns it into agentObjectTypes, and
     * the two Str fields below work the same way for their enum lists.
     */
    private @Getter @Setter String agentObjectTypeStr;
    private @Getter @Setter String agentObjectTitle;
    private @Getter @Setter String title;
    private @Getter @Setter String message;
    private @Getter @Setter String partner;
    private @Getter @Setter String landscapeName;
    private @Getter @Setter String testObjectTitle;
    private @Getter @Setter String testSuiteTitle;
    private @Getter @Setter String lastTestRunStatusStr;
    private @Getter @Setter String testCaseTypeStr;
    private @Getter @Setter String createdBy;

    /**
     * Derived by wrapParams from the Str fields above; neither constructor sets them, so they stay
     * null until wrapParams runs or a setter is used.
     */
    private @Getter @Setter List<IntegrationObjectType> agentObjectTypes;
    private @Getter @Setter List<TestRunStatus> lastTestRunStatuses;
    private @Getter @Setter List<TestCaseType> testCaseTypes;
    /**
     * Id lists are kept as given; wrapParams leaves them untouched.
     */
    private @Getter @Setter List<String> agentObjectIds;
    private @Getter @Setter List<String> testObjectIds;
    private @Getter @Setter List<String> testSuiteIds;
    /**
     * Boxed, so besides true and false it can be null, unlike the two primitive flags below, which
     * start as false.
     */
    private @Getter @Setter Boolean hasConfidentialData;
    private @Getter @Setter boolean initFullAgentObject;
    private @Getter @Setter boolean initTrimmedDataCollections;

    /**
     * Leaves every field of this class null or false; paging and sorting are whatever the parent
     * constructor sets from the organization id alone.
     */
    public TestCaseFilter(String organizationId) {
        super(organizationId);
    }

    public TestCaseFilter(
            String organizationId,
            List<SortEntity> sortEntities,
            int countOfObjectsOnPage,
            int countOfSkippedObjects,
            String agentSystemId,
            String agentObjectTypeStr,
            String agentObjectTitle,
            String title,
            String message,
            String partner,
            String landscapeName,
            String testObjectTitle,
            String testSuiteTitle,
            String lastTestRunStatusStr,
            String testCaseTypeStr,
            String createdBy,
            List<String> agentObjectIds,
            List<String> testObjectIds,
            List<String> testSuiteIds,
            Boolean hasConfidentialData,
            boolean initFullAgentObject,
            boolean initTrimmedDataCollections
    ) {
        // Paging and sort criteria are stored by the parent; every argument after them is assigned
        // to a field of the same name.
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.agentSystemId = agentSystemId;
        this.agentObjectTypeStr = agentObjectTypeStr;
        this.agentObjectTitle = agentObjectTitle;
        this.title = title;
        this.message = message;
        this.partner = partner;
        this.landscapeName = landscapeName;
        this.testObjectTitle = testObjectTitle;
        this.testSuiteTitle = testSuiteTitle;
        this.lastTestRunStatusStr = lastTestRunStatusStr;
        this.testCaseTypeStr = testCaseTypeStr;
        this.createdBy = createdBy;
        // Lists are stored by reference, so later changes to the caller's list show up in this
        // filter.
        this.agentObjectIds = agentObjectIds;
        this.testObjectIds = testObjectIds;
        this.testSuiteIds = testSuiteIds;
        this.hasConfidentialData = hasConfidentialData;
        this.initFullAgentObject = initFullAgentObject;
        this.initTrimmedDataCollections = initTrimmedDataCollections;
    }

    /**
     * Trimming comes before conversion so the converters see clean text, for example " FAIL "
     * becomes "FAIL" before convertFromPartOfName; a null string stays null and is passed on as
     * null.
     */
    public void wrapParams() {
        this.agentObjectTypeStr = Objects.nonNull(agentObjectTypeStr) ? agentObjectTypeStr.trim() : null;
        this.lastTestRunStatusStr = Objects.nonNull(lastTestRunStatusStr) ? lastTestRunStatusStr.trim() : null;
        this.testCaseTypeStr = Objects.nonNull(testCaseTypeStr) ? testCaseTypeStr.trim() : null;

        this.agentObjectTypes = IntegrationObjectType.convertFromPartOfShortTitle(agentObjectTypeStr);
        this.lastTestRunStatuses = TestRunStatus.convertFromPartOfName(lastTestRunStatusStr);
        this.testCaseTypes = TestCaseType.convertFromPartOfTestCaseType(testCaseTypeStr);

        // Each text field is replaced by the wrapped value, so after this call the getters no
        // longer return the caller's original input.
        this.agentSystemId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agentSystemId);
        this.agentObjectTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agentObjectTitle);
        this.title = wrapParamForLikeStatementIfNeedsWithIgnoringNull(title);
        this.message = wrapParamForLikeStatementIfNeedsWithIgnoringNull(message);
        this.partner = wrapParamForLikeStatementIfNeedsWithIgnoringNull(partner);
        this.landscapeName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(landscapeName);
        this.testObjectTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(testObjectTitle);
        this.testSuiteTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(testSuiteTitle);
        this.createdBy = wrapParamForLikeStatementIfNeedsWithIgnoringNull(createdBy);
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    @Override
    public void validateSortEntitiesColumnNames() {
        // CollectionUtils.isNotEmpty is false for both null and empty, so the parent check is
        // skipped entirely when no sorts were given.
        if (CollectionUtils.isNotEmpty(sortEntities)) {
            for (SortEntity sortEntity : sortEntities) {
                // map short column aliases to their count columns
                if ("TEST_OBJECT".equals(sortEntity.getColumnName())) {
                    // A sort requested on TEST_OBJECT becomes a sort on TEST_OBJECTS_COUNT; the
                    // SortEntity is changed in place.
                    sortEntity.setColumnName("TEST_OBJECTS_COUNT");
                } else if ("TEST_SUITE".equals(sortEntity.getColumnName())) {
                    sortEntity.setColumnName("TEST_SUITES_COUNT");
                }
            }
            // Runs after the aliases are rewritten, so the parent only ever sees the count column
            // names.
            super.validateSortEntitiesColumnNames();
        }
    }

    /**
     * Indexes the current sorts by column name and appends CREATION_DATE descending only when no
     * sort uses that column; [TITLE ASC] becomes [TITLE ASC, CREATION_DATE DESC], while an
     * existing CREATION_DATE ASC is left as is.
     */
    public void addDefaultSortsIfNecessary() {
        Map<String, SortEntity> sortEntityMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        String defaultSortAttribute = "CREATION_DATE";
        if (!sortEntityMap.containsKey(defaultSortAttribute)) {
            // Appended after any caller sorts and needs a list that supports add; a fixed-size
            // list such as one from Arrays.asList would throw UnsupportedOperationException here.
            sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }

    /**
     * Makes a shallow copy: sortEntities and every other list are shared with the source, so sort
     * changes made through either filter affect both.
     */
    public static TestCaseFilter copyTestCaseFilter(TestCaseFilter testCaseFilter) {
        // Starts from the one-argument constructor, then copies paging and every field through the
        // setters.
        TestCaseFilter newTestCaseFilter = new TestCaseFilter(testCaseFilter.getOrganizationId());
        newTestCaseFilter.setSortEntities(testCaseFilter.getSortEntities());
        newTestCaseFilter.setCountOfObjectsOnPage(testCaseFilter.getCountOfObjectsOnPage());
        newTestCaseFilter.setCountOfSkippedObjects(testCaseFilter.getCountOfSkippedObjects());

        newTestCaseFilter.setAgentSystemId(testCaseFilter.getAgentSystemId());
        newTestCaseFilter.setAgentObjectTypeStr(testCaseFilter.getAgentObjectTypeStr());
        newTestCaseFilter.setAgentObjectTitle(testCaseFilter.getAgentObjectTitle());
        newTestCaseFilter.setTitle(testCaseFilter.getTitle());
        newTestCaseFilter.setMessage(testCaseFilter.getMessage());
        newTestCaseFilter.setPartner(testCaseFilter.getPartner());
        newTestCaseFilter.setLandscapeName(testCaseFilter.getLandscapeName());
        newTestCaseFilter.setTestObjectTitle(testCaseFilter.getTestObjectTitle());
        newTestCaseFilter.setTestSuiteTitle(testCaseFilter.getTestSuiteTitle());
        newTestCaseFilter.setLastTestRunStatusStr(testCaseFilter.getLastTestRunStatusStr());
        newTestCaseFilter.setTestCaseTypeStr(testCaseFilter.getTestCaseTypeStr());
        newTestCaseFilter.setCreatedBy(testCaseFilter.getCreatedBy());

        // The derived enum lists are copied too, so a copy taken after wrapParams already holds
        // the converted values without calling it again.
        newTestCaseFilter.setAgentObjectTypes(testCaseFilter.getAgentObjectTypes());
        newTestCaseFilter.setLastTestRunStatuses(testCaseFilter.getLastTestRunStatuses());
        newTestCaseFilter.setTestCaseTypes(testCaseFilter.getTestCaseTypes());
        newTestCaseFilter.setAgentObjectIds(testCaseFilter.getAgentObjectIds());
        newTestCaseFilter.setTestObjectIds(testCaseFilter.getTestObjectIds());
        newTestCaseFilter.setTestSuiteIds(testCaseFilter.getTestSuiteIds());
        newTestCaseFilter.setHasConfidentialData(testCaseFilter.getHasConfidentialData());
        newTestCaseFilter.setInitFullAgentObject(testCaseFilter.isInitFullAgentObject());
        newTestCaseFilter.setInitTrimmedDataCollections(testCaseFilter.isInitTrimmedDataCollections());

        return newTestCaseFilter;
    }
}
