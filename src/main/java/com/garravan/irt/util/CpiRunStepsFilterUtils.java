/*
 * Both public overloads unpack a test or a recording configuration into the same private check,
 * and a null configuration lets every step through. The check applies the end-event restriction
 * first. It then decides whether the filter names the step, and keeps that answer for
 * INCLUDE_RUN_STEPS or inverts it otherwise.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells whether a run step of a CPI integration flow is tested (or recorded), by the run steps
 * filter of a test (or recording) configuration. A filter entry names a step by its model step id, alone or after the iFlow
 * ("iflowTechnicalName:modelStepId"). With EXCLUDE_RUN_STEPS the named steps are left out, with
 * INCLUDE_RUN_STEPS only they are tested; useOnlyFinishingRunSteps keeps only end events.
 */
public final class CpiRunStepsFilterUtils {

    /**
     * Matched as a suffix of the activity, so any activity name ending in EndEvent counts as a
     * finishing step.
     */
    private static final String END_EVENT_ACTIVITY = "EndEvent";

    private CpiRunStepsFilterUtils() {
    }

    public static boolean checkIfParametersSatisfyToFilter(IntegrationObject.TestConfiguration testConfiguration,
                                                           TrackedObject cpiTrackedObject,
                                                           String modelStepId,
                                                           String activity) {
        return testConfiguration == null || checkIfParametersSatisfyToFilter(testConfiguration.getRunStepsSelectionStrategy(),
            testConfiguration.getRunStepsFilter(), testConfiguration.isUseOnlyFinishingRunSteps(), cpiTrackedObject, modelStepId, activity);
    }

    public static boolean checkIfParametersSatisfyToFilter(IntegrationObject.RecordingConfiguration recordingConfiguration,
                                                           TrackedObject cpiTrackedObject,
                                                           String modelStepId,
                                                           String activity) {
        return recordingConfiguration == null || checkIfParametersSatisfyToFilter(recordingConfiguration.getRunStepsSelectionStrategy(),
            recordingConfiguration.getRunStepsFilter(), recordingConfiguration.isUseOnlyFinishingRunSteps(), cpiTrackedObject, modelStepId, activity);
    }

    private static boolean checkIfParametersSatisfyToFilter(RunStepsSelectionStrategy strategy,
                                                            Set<String> runStepsFilter,
                                                            boolean useOnlyFinishingRunSteps,
                                                            TrackedObject cpiTrackedObject,
                                                            String modelStepId,
                                                            String activity) {
        // The end-event rule runs before the filter and can only reject. With the flag set, a null
        // activity or one not ending in EndEvent is excluded under either strategy, even when
        // INCLUDE_RUN_STEPS names it.
        if (useOnlyFinishingRunSteps && !StringUtils.endsWith(activity, END_EVENT_ACTIVITY)) {
            return false;
        }
        // A step counts as named by its bare model step id or by "trackedObjectName:modelStepId".
        // For example, with the filter {"Flow1:CallActivity_3"}, step CallActivity_3 of tracked
        // object Flow1 is named but the same step of Flow2 is not. A null filter or a null step id
        // names nothing.
        boolean named = runStepsFilter != null && modelStepId != null && (runStepsFilter.contains(modelStepId)
            || cpiTrackedObject != null && runStepsFilter.contains(cpiTrackedObject.getName() + ":" + modelStepId));
        // Only INCLUDE_RUN_STEPS keeps the named steps; any other strategy, null included, keeps
        // the unnamed ones. So a null strategy with a null filter passes every step.
        return RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(strategy) ? named : !named;
    }
}
