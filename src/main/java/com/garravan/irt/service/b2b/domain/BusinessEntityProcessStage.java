/*
 * Stages of a business entity process, from entity creation to FAILED or COMPLETED.
 */
package com.garravan.irt.service.b2b.domain;

public enum BusinessEntityProcessStage {

    CREATE_BUSINESS_ENTITY,

    CREATE_COMMUNICATIONS,

    POST_SYNCHRONIZATION,

    FAILED,

    COMPLETED
}
