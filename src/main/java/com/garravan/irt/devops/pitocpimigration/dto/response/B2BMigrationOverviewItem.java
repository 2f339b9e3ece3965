/*
 * Mutable row describing one B2B migration item: its PI side (agent system, operation mapping,
 * test count, tags) and its CPI side (agent, iFlow, agreement, scenario, direction, partner), plus
 * mapping flags and who migrated it and when. Lombok supplies accessors and toString, but the tag
 * getter is written by hand so readers never get a null set.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BMigrationOverviewItem {

    private String b2bMigrationItemId;

    private String piAgentSystemId;

    private TrackedObjectShortInfo operationMapping;

    private int piTestCasesCount;

    private Set<Tag> piTags;

    private Agent cpiAgent;

    private CpiObjectShortInfo cpiIflow;

    private TrackedObjectShortInfo agreement;

    private CpiObjectShortInfo b2bScenario;

    private B2BScenarioMetadata.Direction direction;

    private String purpose;

    private TrackedObjectShortInfo companyOrSubsidiary;

    private TrackedObjectShortInfo partnerProfile;

    private String iflowProcessDirectUrl;

    private boolean createGenericMapping;

    private boolean useGenericMapping;

    private String migratedBy;

    private Date migratedAt;

    /**
     * Lazily replaces a null set with a new empty HashSet and stores it, so the set returned is
     * the live field and adding to it changes this item; after setPiTags(null) the next call
     * creates a fresh empty set.
     */
    public Set<Tag> getPiTags() {
        if (piTags == null) {
            piTags = new HashSet<>();
        }
        return piTags;
    }

    /**
     * Goes through getPiTags rather than the field, so an item with no tags reports 0 instead of
     * failing on null.
     */
    public int getPiTagsCount() {
        return getPiTags().size();
    }
}
