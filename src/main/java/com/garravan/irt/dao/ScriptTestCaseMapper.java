/*
 * Writes and single reads touch one row per call, and one list read returns every test case
 * sharing a tracked object group id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.groovyide.ScriptTestCase;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Test cases of Groovy script functions, kept per tracked object group.
 */
@Mapper
public interface ScriptTestCaseMapper {

    ScriptTestCase getById(String id);

    /**
     * An unknown group id yields an empty list rather than null, as MyBatis returns for list
     * selects.
     */
    List<ScriptTestCase> getByTrackedObjectGroupId(String trackedObjectGroupId);

    /**
     * A test case without an id gets a new UUID.
     */
    int insert(ScriptTestCase scriptTestCase);

    int update(ScriptTestCase scriptTestCase);

    int deleteById(String id);
}
