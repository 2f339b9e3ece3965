// Stands in for the maker's client library (com.garravan.integration): a deployed runtime artifact with its status.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class IntegrationContent {
    private String id;
    private String version;
    private String name;
    private String type;
    private String deployedBy;
    private Date deployedOn;
    /**
     * STARTING, STARTED, ERROR, ...
     */
    private String status;
    private String logLevel;
    private String errorInformation;
}
