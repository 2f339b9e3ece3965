/*
 * Serializable holder for one XML attribute's name, value, paths and diff state; the ignoring
 * helper matches it by path or unique path and sets its type.
 */
package com.garravan.diff.core.dto.xml;

import com.garravan.diff.core.enumeration.DiffType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class XmlAttributeDto implements Serializable {

    private String name;
    private String value;
    private String uniquePath;
    private String path;
    private DiffType diffType;

}
