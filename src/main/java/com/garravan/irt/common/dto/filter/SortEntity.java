/*
 * Plain holder with both no-args and all-args constructors. sortDirection is either ASC or DESC,
 * and the no-args constructor leaves both fields null.
 */
package com.garravan.irt.common.dto.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One ORDER BY item of a filter: a column name (checked against the filter's possible column
 * names) and its direction.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SortEntity {

    private String columnName;
    private SortDirection sortDirection;

    public enum SortDirection {
        ASC,
        DESC
    }
}
