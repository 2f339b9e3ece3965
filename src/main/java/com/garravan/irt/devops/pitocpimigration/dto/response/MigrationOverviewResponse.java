/*
 * Migration overview result holding the item list, migrated and not-migrated PI object counts, and
 * the tags filter used. FieldDefaults makes the fields private, and the private constructor leaves
 * the static of method as the only way to create an instance.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Tag;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MigrationOverviewResponse {

    List<MigrationOverviewItem> migrationOverviewItems;

    int migratedPiObjectsCount;

    int notMigratedPiObjectsCount;

    /**
     * Jackson skips this field when writing or reading JSON, but the Lombok getter, setter and
     * toString still include it.
     */
    @JsonIgnore
    List<Tag> tagsFilter;

    /**
     * Arguments go to the generated constructor in field declaration order, so reordering the two
     * int fields would silently swap the counts.
     */
    public static MigrationOverviewResponse of(
        List<MigrationOverviewItem> migrationOverviewItems,
        int migratedPiObjectsCount,
        int notMigratedPiObjectsCount,
        List<Tag> tagsFilter
    ) {
        return new MigrationOverviewResponse(
            migrationOverviewItems,
            migratedPiObjectsCount,
            notMigratedPiObjectsCount,
            tagsFilter
        );
    }
}
