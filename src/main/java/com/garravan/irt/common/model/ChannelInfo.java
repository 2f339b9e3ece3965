/*
 * Describes a channel as its direction, adapter type and the ordered module names it runs, each
 * name wrapped in ModuleEntity. Both classes are Serializable beans whose Lombok constructors and
 * accessors let Jackson and Java serialization rebuild them.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI communication channel as kept in the additional data of tracked and integration objects:
 * its side, adapter and module chain.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ChannelInfo implements Serializable {

    private ChannelDirection direction;
    private AdapterType adapterType;
    /**
     * Starts empty, so a channel made with the no-args constructor always has a list to append to;
     * the all-args constructor stores whatever list it gets, null included.
     */
    private List<ModuleEntity> moduleEntities = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ModuleEntity implements Serializable {
        private String moduleName;
    }
}
