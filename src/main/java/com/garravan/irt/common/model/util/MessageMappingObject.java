package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One mapping rule of an integration object: the element at targetXPath gets the result of the
 * function applied to the parameters.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageMappingObject implements Serializable {

    private String targetXPath;
    private MessageMappingFunctions function;
    private List<String> parameters = new ArrayList<>();
}
