/*
 * Serializable value object for one receiver's routing and interface settings, made through
 * Lombok's builder, its all-argument constructor or its no-argument constructor.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver of the scenario with the conditions that route to it, the CPI service it is sent to,
 * its place in a built receiver determination (orderNumber) and its interfaces.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverSettings implements Serializable {

    private String name;

    private String serviceName;

    /**
     * Boxed, so it stays null while no position has been given.
     */
    private Integer orderNumber;

    private boolean excluded;

    /**
     * Builder.Default keeps builder-made instances from getting null collections; the
     * LinkedHashSet keeps conditions in insertion order and drops duplicates.
     */
    @Builder.Default
    private Set<String> conditions = new LinkedHashSet<>();

    @Builder.Default
    private List<InterfaceSettings> interfaceSettingsList = new ArrayList<>();
}
