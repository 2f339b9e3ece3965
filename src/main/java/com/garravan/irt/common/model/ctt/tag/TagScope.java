/*
 * Decides where a tag can be used; only these two scopes exist.
 */
package com.garravan.irt.common.model.ctt.tag;

/**
 * Whether a tag can be attached to objects of every agent or is kept for a single agent.
 */
public enum TagScope {
    GLOBAL,
    AGENT
}
