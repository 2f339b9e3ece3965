/*
 * Immutable, serializable pair filled in one constructor call. No equality methods are defined, so
 * two instances with the same values are not equal.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The branch of a converted scenario a component belongs to ("receiver|mapping|interface") and
 * the receiver it leads to.
 */
@Getter
@ToString
@AllArgsConstructor
public class RoutingInfo implements Serializable {

    private final String routingBranchId;

    private final String receiverName;
}
