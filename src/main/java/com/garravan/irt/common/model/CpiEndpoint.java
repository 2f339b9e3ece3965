/*
 * Stores one endpoint of a tracked object group as a direction plus a type and value.
 * toTypeAndValue drops the direction and identity so that outbound and inbound endpoints can be
 * matched through the Lombok equals and hashCode of TypeAndValue, for example as map or set keys.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An endpoint of a CPI object (e.g. a ProcessDirect or JMS address). Objects are linked when an
 * OUTBOUND endpoint of one has the same type and value as an INBOUND endpoint of another.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiEndpoint extends AbstractEntity {

    private String trackedObjectGroupId;
    private Direction direction;
    private String type;
    private String value;

    public TypeAndValue toTypeAndValue() {
        return new TypeAndValue(type, value);
    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TypeAndValue implements Serializable {

        private String type;
        private String value;
    }
}
