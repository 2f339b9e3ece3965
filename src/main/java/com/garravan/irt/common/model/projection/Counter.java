/*
 * Projection row from count queries, plus a helper that folds rows into a lookup map.
 */
package com.garravan.irt.common.model.projection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Count query row: how many rows belong to the entity with the given id.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Counter {

    private String entityId;
    private int count;

    /**
     * Entity id to count; counters of the same entity (e.g. from several partial queries) are
     * summed. A null list gives an empty map.
     */
    public static Map<String, Integer> toMap(List<Counter> counters) {
        Map<String, Integer> result = new HashMap<>();
        if (counters != null) {
            for (Counter counter : counters) {
                // merge adds to an existing entry: rows (a,2), (b,1), (a,3) give {a=5, b=1}. The
                // result is a mutable HashMap, so a null entity id becomes a null key.
                result.merge(counter.getEntityId(), counter.getCount(), Integer::sum);
            }
        }
        return result;
    }
}
