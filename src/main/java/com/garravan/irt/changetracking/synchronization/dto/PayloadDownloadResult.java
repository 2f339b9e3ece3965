/*
 * Carries one fetched payload together with its fetch time and size, and has Lombok setters, an
 * empty constructor and an all-fields constructor; toString leaves out the raw bytes and prints
 * only the two numbers.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A payload fetched from a system, with the time the fetch took (nanoseconds) and its size in
 * bytes; empty when nothing was fetched.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "rawPayload")
public class PayloadDownloadResult {

    private byte[] rawPayload;
    private long downloadTime;
    private long payloadSize;
}
