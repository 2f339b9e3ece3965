/*
 * Public API result of agent connection tests, holding one entry per system, each with numbered
 * tests and a status. Tests start as templates from create, are cloned, and are then reset under a
 * run id before a run fills in status, error message and finished. Every class is Serializable,
 * and each field is a primitive, string, enum or list.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Results of the connection tests of one or more agents.
 */
@Getter
@Setter
@ToString
@Schema(description = "Results of agent connection tests")
public class TestConfigurationResultV1 implements Serializable {

    /**
     * Starts as an empty list after default construction.
     */
    private List<SystemEntry> entries = new ArrayList<>();

    public enum Status {
        SUCCESS,
        WARNING,
        ERROR,
        REJECTED
    }

    /**
     * The tests run for one agent; testConfigurationRunId groups them.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SystemEntry implements Serializable {
        private String systemId;
        private String testConfigurationRunId;
        /**
         * Empty by default; the all-args constructor replaces it with whatever list it is given.
         */
        private List<Test> tests = new ArrayList<>();
    }

    /**
     * One test. The testers keep templates made by create() and run clones of them.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class Test implements Serializable, Cloneable {
        private int number;
        private String title;
        private String testConfigurationRunId;
        private Status status;
        private String errorMsg;
        private boolean finished;

        /**
         * Sets only number and title. The run id, status and error message stay null and finished
         * stays false, the same state resetTestConfigurationRunId restores.
         */
        public static Test create(int number, String title) {
            Test test = new Test();
            test.setNumber(number);
            test.setTitle(title);
            return test;
        }

        /**
         * A copy with the same number, title and results.
         */
        @Override
        public Test clone() {
            // Object.clone copies the fields shallowly, and since they are primitives, strings or
            // an enum the copy shares nothing mutable. The catch cannot be reached because the
            // class implements Cloneable.
            try {
                return (Test) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Starts the test over under the given run id, without results.
         */
        public Test resetTestConfigurationRunId(String testConfigurationRunId) {
            // Changes this instance and returns it, so it chains after clone(): for example,
            // template.clone().resetTestConfigurationRunId(runId) leaves the template untouched.
            // Number and title are kept.
            this.testConfigurationRunId = testConfigurationRunId;
            this.status = null;
            this.errorMsg = null;
            this.finished = false;
            return this;
        }
    }
}
