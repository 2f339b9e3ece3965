/*
 * The object kinds named by audit entries and polling requests; the constants are plain names with
 * no extra data.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Kinds of objects that audit entries and polling requests refer to.
 */
public enum EntityType {
    AGENT,
    INTEGRATION_OBJECT,
    MESSAGE,
    RECORDING_REQUEST,
    TEST_CASE,
    TEST_RUN,
    TEST_RUN_RESULT,
    TESTING_TEMPLATE,
    TESTING_TEMPLATE_RUN,
    TRACKED_OBJECT_GROUP
}
