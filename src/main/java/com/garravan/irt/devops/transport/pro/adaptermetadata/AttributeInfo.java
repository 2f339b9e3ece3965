package com.garravan.irt.devops.transport.pro.adaptermetadata;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An attribute of a PI adapter's metadata, as a channel's transport configuration shows it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AttributeInfo implements Serializable {

    private String attributeId;
    private String attributeName;
    private String description;
}
