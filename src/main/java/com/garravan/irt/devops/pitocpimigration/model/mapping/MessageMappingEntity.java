/*
 * Links a message mapping's design object id and position to the base mapping program.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

import lombok.Getter;

/**
 * A message mapping of an operation mapping, at its position (kpos) among the programs of its
 * role.
 */
@Getter
public class MessageMappingEntity extends MappingProgram {

    private final DesignObjectID messageMappingId;

    /**
     * Position of this program among the programs of its role, as given by the caller.
     */
    private final int kpos;

    public MessageMappingEntity(DesignObjectID messageMappingId, Type type, int kpos) {
        // The short name is taken from the id's name, so the id must not be null.
        super(messageMappingId.getName(), type);
        this.messageMappingId = messageMappingId;
        this.kpos = kpos;
    }
}
