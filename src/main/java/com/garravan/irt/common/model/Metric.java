/*
 * Holds one measured value for a MetricSpec at a collecting date; value is a boxed Double and can
 * be null. Constructor order is spec id, date, value, details.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One collected value of a MetricSpec; -1 marks a failed measurement.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Metric implements Serializable {

    private String metricSpecId;
    private Date collectingDate;
    private Double value;
    private String details;
}
