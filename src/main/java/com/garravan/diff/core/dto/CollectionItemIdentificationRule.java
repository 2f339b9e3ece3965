/*
 * Serializable bean for one matching rule; the XML collection comparator picks a rule by the
 * namespace-free path of the collection's first item.
 */
package com.garravan.diff.core.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Tells how items of a repeated element (XML) or of an array (JSON) are matched between two
 * versions. collectionItemPath is the items' path without namespace prefixes or indexes, for
 * example "/Order/Item" or "/order/items". Items whose values at all identifierPaths are equal are
 * the same item, wherever they stand. An identifier path is relative to the item: child names
 * joined by "/", and for XML "@name" for an attribute, for example "Id" or "Header/@code".
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CollectionItemIdentificationRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String collectionItemPath;
    /**
     * Starts as an empty list, so a rule from the no-argument constructor can be filled through
     * the getter. Every path must resolve on an item: one missing value leaves the item without an
     * identifier, so it pairs with nothing by identifier.
     */
    private List<String> identifierPaths = new ArrayList<>();

}
