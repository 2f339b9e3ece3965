/*
 * Serializable base of temporary tokens. Subclasses pass their TemporaryTokenType to the
 * required-args constructor and add the ids the token covers.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import java.io.Serializable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * What a temporary token stands for; it lets a link be opened without a login for a short time.
 */
@Getter
@ToString
@RequiredArgsConstructor
public abstract class TemporaryToken implements Serializable {

    /**
     * Final and set only by the constructor.
     */
    private final TemporaryTokenType type;
}
