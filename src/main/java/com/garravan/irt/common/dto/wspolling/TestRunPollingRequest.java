/*
 * Tracks the polling of one test run's results. The constructor passes the owner request id, the
 * TEST_RUN entity type and the creation date up to the shared polling base. getEntityId,
 * getOwnerEntity and toString all read from the held test run, so a null test run makes
 * getEntityId and toString throw a NullPointerException. Beside the base's counters and maps, it
 * keeps a set of runtime polling data and a set of message ids whose results have already arrived.
 */
package com.garravan.irt.common.dto.wspolling;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunPollingRuntimeData;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

public class TestRunPollingRequest extends AbstractEntityPollingRequest implements Serializable {

	@Getter
	private final TestRun testRun;

	@Getter
	private final Set<TestRunPollingRuntimeData> testRunPollingRuntimeDataSet = new HashSet<>();

	@JsonIgnore
	@Setter
	private Set<String> xiMessageIdOfAlreadyReceivedResults;

	public TestRunPollingRequest(String ownerGlobalPoolingRequestId, Date entityCreationDate, TestRun testRun) {
		super(ownerGlobalPoolingRequestId, EntityType.TEST_RUN, entityCreationDate);
		this.testRun = testRun;
	}

	public String getEntityId() {
		return testRun.getId();
	}

	public Set<String> getXiMessageIdOfAlreadyReceivedResults() {
		// Created only on first access, as a concurrent key set that accepts additions from
		// several threads.
		if (xiMessageIdOfAlreadyReceivedResults == null) {
			xiMessageIdOfAlreadyReceivedResults = ConcurrentHashMap.newKeySet();
		}
		return xiMessageIdOfAlreadyReceivedResults;
	}

	@Override
	public AbstractEntity getOwnerEntity() {
		return testRun;
	}

	@Override
	public String toString() {
		// Prints only the test run id, not the whole test run; every other field shown comes from
		// the base class.
		return "TestRunPollingRequest{" +
			"testRun.id=" + this.testRun.getId() +
			", ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
			", entityType=" + entityType +
			", entityCreationDate=" + entityCreationDate +
			", messageEntryPollingRequestMap=" + messageEntryPollingRequestMap +
			", countOfRequiredForPollingMessagesOrGroups=" + countOfRequiredForPollingMessagesOrGroups +
			", countOfPolledMessagesOrGroups=" + countOfPolledMessagesOrGroups +
			", pollingStatistics=" + pollingStatistics +
			", notFoundRunStepIds=" + notFoundRunStepIds +
			", ignoreMessagesCache=" + ignoreMessagesCache +
			", status=" + status +
			", reason='" + reason + '\'' +
			", finished=" + finished +
			", errorMessage='" + errorMessage + '\'' +
			'}';
	}
}
