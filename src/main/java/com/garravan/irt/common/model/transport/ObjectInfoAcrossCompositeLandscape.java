/*
 * Serializable triple of landscape item id, object name and version, giving one landscape item's
 * view of the object.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The transported object as it exists on one landscape item of the composite landscape.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ObjectInfoAcrossCompositeLandscape implements Serializable {

    private String landscapeItemId;
    private String objectName;
    private String version;
}
