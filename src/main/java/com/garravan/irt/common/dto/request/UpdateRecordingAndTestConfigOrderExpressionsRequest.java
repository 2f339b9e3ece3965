/*
 * Holds two order expressions, one for recording and one for testing, with Lombok-generated
 * getters, setters and toString.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateRecordingAndTestConfigOrderExpressionsRequest {

    private String recordingOrderExpression;
    private String testOrderExpression;

}
