/*
 * Lombok bean addressing one message version, built either empty with setters or from all three
 * fields.
 */
package com.garravan.irt.service.rfc.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of a read of one message version by message GUID and pipeline id.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetXiMessageRequest {

    private String msgGuid;
    private String pid;
    /**
     * As a primitive, version is 0 when the bean is built empty and never set.
     */
    private int version;
}
