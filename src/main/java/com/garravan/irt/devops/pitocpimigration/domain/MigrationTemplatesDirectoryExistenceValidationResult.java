/*
 * Collects descriptions of channels that have no template. The result is valid only when the list
 * is empty, so a new instance starts out valid.
 */
package com.garravan.irt.devops.pitocpimigration.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Whether a migration template exists for every channel of the scenario, and the channels
 * (direction and adapter) that have none.
 */
@Getter
@Setter
@ToString
public class MigrationTemplatesDirectoryExistenceValidationResult {

    private List<String> channelsWithoutTemplate = new ArrayList<>();

    public boolean isValid() {
        return channelsWithoutTemplate.isEmpty();
    }
}
