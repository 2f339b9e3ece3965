package com.garravan.irt.devops.transport.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The object a transport configuration is about, as it stands on one landscape item.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationObjectMetadata implements Serializable {

    private String objectName;
    private String trackedObjectId;
    private boolean existsOnSystem;
}
