/*
 * Groups the optional steps around a 1:n mapping, built once through the builder and not changed
 * afterwards.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Steps that wrap a 1:n operation mapping: the XML modifier and content modifier before the
 * programs, the filter and splitter after them. The splitter is null in B2B mode.
 */
@Getter
@Builder
@ToString
public class OperationMappingAdditionalComponents implements Serializable {

    /**
     * Any step not given to the builder stays null, so callers must check each one before use.
     */
    private final XmlModifier xmlModifier;

    private final ContentModifier contentModifier;

    private final Splitter splitter;

    private final Filter filter;
}
