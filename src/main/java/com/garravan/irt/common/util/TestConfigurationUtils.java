/*
 * Validates the run-step selection of a test or recording configuration by throwing
 * ApplicationException at the first rule that fails. Returning normally means the combination is
 * accepted.
 */
package com.garravan.irt.common.util;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Checks shared by test and recording configurations.
 */
public final class TestConfigurationUtils {

    private TestConfigurationUtils() {
    }

    /**
     * A strategy is required unless only finishing run steps are used. Including run steps needs
     * at least one step, and no listed step may be blank.
     */
    public static void validateRunStepsSelectionStrategy(
        RunStepsSelectionStrategy runStepsSelectionStrategy,
        Set<String> runStepsFilter,
        boolean useOnlyFinishingRunSteps
    ) {
        // In finishing-only mode every check is skipped, even a null strategy or blank filter
        // entries.
        if (useOnlyFinishingRunSteps) {
            return;
        }
        if (runStepsSelectionStrategy == null) {
            throw new ApplicationException("Run steps selection strategy must be defined");
        }
        // Other strategies accept a null or empty filter.
        if (RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(runStepsSelectionStrategy) && CollectionUtils.isEmpty(runStepsFilter)) {
            throw new ApplicationException("At least one run step must be defined when run steps are included");
        }
        // This runs for every strategy. For example, a filter of {"a", " "} is rejected.
        if (CollectionUtils.isNotEmpty(runStepsFilter) && runStepsFilter.stream().anyMatch(StringUtils::isBlank)) {
            throw new ApplicationException("Run steps filter must not contain blank run steps");
        }
    }
}
