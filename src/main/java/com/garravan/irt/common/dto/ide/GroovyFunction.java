/*
 * Plain holder with both no-args and all-args constructors. The parameter names are kept in order
 * in a list, and the hash is stored as given, since nothing here computes it.
 */
package com.garravan.irt.common.dto.ide;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A function found in a Groovy script: its name and parameter names. The hash identifies the
 * signature that script test cases are saved for.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroovyFunction {

    private String name;
    private List<String> parameters;
    private String hash;
}
