/*
 * Value object for a start and an end time. Equality and hashing cover both dates, so equal ranges
 * match in sets and can key maps; neither end is checked or ordered here.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A time range [dateFrom, dateTo) that message processing log statistics are fetched for.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class MplInterval implements Serializable {

    private LocalDateTime dateFrom;
    private LocalDateTime dateTo;
}
