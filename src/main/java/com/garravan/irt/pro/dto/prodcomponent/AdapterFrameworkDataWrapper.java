/*
 * Wraps a message entry with links to its parent and children, so the entries of a flat search
 * result can be linked into a tree.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A message entry as a node of its message group's tree: its parent and its children.
 */
@Getter
@Setter
public class AdapterFrameworkDataWrapper {

    private AdapterFrameworkData adapterFrameworkData;
    /**
     * Null at the root of a tree. Setting it does not add this node to the parent's children; both
     * links must be set.
     */
    private AdapterFrameworkDataWrapper parent;
    /**
     * Starts empty, so a leaf has an empty list rather than null.
     */
    private List<AdapterFrameworkDataWrapper> children = new ArrayList<>();
}
