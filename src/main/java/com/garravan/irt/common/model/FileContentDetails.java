/*
 * Pairs raw file bytes with their content type; toString prints the bytes but not the type.
 */
package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class FileContentDetails {

    private byte[] content;

    @ToString.Exclude
    private String contentType;
}
