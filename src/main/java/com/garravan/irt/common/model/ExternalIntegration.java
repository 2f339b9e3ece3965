/*
 * Keeps one notification target of an organization: a name, its integration type, a recipients
 * list or a url, and who created it and when. recipients starts as an empty list, so a new object
 * never has it null.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A target alert rules notify: e-mail recipients or an HTTP endpoint.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ExternalIntegration extends AbstractEntity {

    private String organizationId;
    private String name;
    private ExternalIntegrationType integrationType;
    private List<String> recipients = new ArrayList<>();
    private String url;
    private String createdBy;
    private Date creationDate;
}
