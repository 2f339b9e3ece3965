/*
 * Immutable holder created through the static factory "of". The XSLT bytes are left out of
 * toString.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The migration template chosen for a channel: its id, name and XSLT.
 */
@Getter
@ToString(exclude = "xsltPayload")
@AllArgsConstructor(staticName = "of")
public class XsltData {

    private final String migrationTemplateId;

    private final String migrationTemplateName;

    private final byte[] xsltPayload;
}
