/*
 * Immutable wrapper around the composite landscape a create produced; it has only a getter and the
 * all-arguments constructor.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.devops.CompositeLandscape;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class CreateCompositeLandscapeResponse {

    private CompositeLandscape createdCompositeLandscape;
}
