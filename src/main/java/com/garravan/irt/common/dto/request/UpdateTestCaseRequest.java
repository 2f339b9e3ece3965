/*
 * Request body naming one test run and a selection of its result ids. It is a plain Lombok bean
 * without logic.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The results of a test run whose received messages become the new expected messages of its test
 * case.
 */
@Getter
@Setter
@ToString
public class UpdateTestCaseRequest {

    private String testRunId;
    private List<String> testRunResultIds;
}
