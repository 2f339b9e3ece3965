/*
 * Takes all inputs of a pairing run as one VersionsPairCreationRequest. Under that request's
 * contract the creator removes each matched name from the request's map, so entries still in the
 * map afterwards were not matched.
 */
package com.garravan.irt.changetracking.synchronization.partnerdirectory;

import com.garravan.irt.changetracking.synchronization.partnerdirectory.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;

import java.util.List;

/**
 * Pairs the objects a system holds now with their last registered versions.
 */
public interface VersionsPairCreator {

    List<ObjectVersionsPair> createObjectVersionsPairs(VersionsPairCreationRequest versionsPairCreationRequest);
}
