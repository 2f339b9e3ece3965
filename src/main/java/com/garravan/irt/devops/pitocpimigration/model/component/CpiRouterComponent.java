/*
 * Extends a flow component with a routing rule, a split type and a default end event; its type is
 * always ROUTER.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;

import lombok.Getter;
import lombok.Setter;

/**
 * A router whose branch goes on when the rule holds; otherwise the message ends in the router's
 * own default end event.
 */
@Getter
@Setter
public class CpiRouterComponent extends CPIFlowComponent {

    private final RoutingRule routingRule;

    private final SplitType splitType;

    /**
     * Not set by the constructor; it stays null until assigned.
     */
    private CpiEndEventComponent defaultEndEvent;

    public CpiRouterComponent(String name, RoutingRule routingRule, RoutingInfo routingInfo, SplitType splitType) {
        super(CPIComponentType.ROUTER, name, routingInfo);
        this.routingRule = routingRule;
        this.splitType = splitType;
    }
}
