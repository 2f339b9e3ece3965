/*
 * Serializable, builder-made record of how one child object, identified by its type and source
 * name, is named on each landscape item.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Name of a child object of a transported object on each landscape item (landscape item id -> name).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ChildObjectNameMapping implements Serializable {

    private TrackedObjectType objectType;
    private String sourceObjectName;
    /**
     * Keyed by landscape item id; it has no default, so it stays null unless set or passed to the
     * builder.
     */
    private Map<String, String> landscapeItemIdToObjectName;
}
