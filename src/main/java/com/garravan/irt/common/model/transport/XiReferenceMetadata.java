package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference to an object of a PI transport request that the program does not track itself.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class XiReferenceMetadata implements Serializable {

    private String name;
    private String namespace;
    private String type;
}
