/*
 * Holds a content modifier's body mode, table strings and content, all final and set through the
 * builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A content modifier step: its header and property tables (rows in the iFlow table format) and
 * the body it writes.
 */
@Getter
@Builder
@ToString
public class ContentModifier implements Serializable {

    private final ContentModifierBodyType bodyType;

    private final String propertyTable;

    private final String headerTable;

    private final String wrapContent;
}
