/*
 * Holds an aggregated TPM object together with its payload download result, set by the
 * all-arguments constructor and read through getters.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TpmDownloadResult {

    private AggregatedTpmObject aggregatedTpmObject;
    private PayloadDownloadResult payloadDownloadResult;
}
