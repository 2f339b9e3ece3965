/*
 * Mutable request bean holding the interface settings and identifiers needed to build an interface
 * determination XSLT. Every field starts as null until set.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BuildInterfaceDeterminationXsltRequest {

    private List<InterfaceSettings> interfaceSettingsList;

    private String piIntegrationObjectId;

    private String partnerId;

    private String serviceName;

    private String targetAgentId;
}
