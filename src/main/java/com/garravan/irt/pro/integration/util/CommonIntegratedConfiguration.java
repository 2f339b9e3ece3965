/*
 * Wrapper that Jackson fills from a tracked object's JSON payload; the JSON must carry the
 * configuration under the property integratedConfiguration750, the name the Lombok accessors give
 * it.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.IntegratedConfiguration750;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The form in which an integrated configuration is stored as a tracked object's payload.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CommonIntegratedConfiguration implements Serializable {

    private IntegratedConfiguration750 integratedConfiguration750;
}
