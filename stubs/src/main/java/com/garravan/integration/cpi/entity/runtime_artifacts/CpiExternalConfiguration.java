// Stands in for the maker's client library (com.garravan.integration): an externalized parameter of an integration flow.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CpiExternalConfiguration implements Serializable {
    private String parameterKey;
    private String parameterValue;
    private String dataType;
}
