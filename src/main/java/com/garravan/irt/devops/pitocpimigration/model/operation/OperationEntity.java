/*
 * Holds an operation's name and request message name, mutable and serializable.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An interface operation of a service interface used by the scenario, with the message it takes.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class OperationEntity implements Serializable {

    private String name;

    private String requestMessageName;
}
