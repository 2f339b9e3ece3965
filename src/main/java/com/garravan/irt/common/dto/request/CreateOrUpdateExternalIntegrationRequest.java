/*
 * Request holder. recipients is a list of strings stored as given and may be null, and url is not
 * checked here.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An external integration of an alert rule as sent by the UI; id is set only for updates.
 */
@Getter
@Setter
@ToString
public class CreateOrUpdateExternalIntegrationRequest {

    private String id;
    private String name;
    private List<String> recipients;
    private String url;
}
