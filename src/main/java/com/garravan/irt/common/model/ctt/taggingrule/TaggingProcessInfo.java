/*
 * Lombok-generated accessors hold the identifier and date of the latest tagging run; both are null
 * until one is set.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * The last run of a tagging rule over the already stored objects.
 */
@Data
public class TaggingProcessInfo implements Serializable {

    private String lastProcessId;
    private Date lastProcessDate;
}
