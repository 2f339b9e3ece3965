package com.garravan.irt.monitoring.alert.handler;

import com.garravan.irt.common.model.supporttool.Consumer;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks the alert routes to look up and process the alerts of a consumer (with its agent); it
 * travels through a Hazelcast queue, so any member of the cluster may take it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class LookupAlertsRequest implements Serializable {

    private Consumer consumer;
}
