/*
 * Mutable request bean with receiver settings, identifiers and an XsltMode for building a receiver
 * determination XSLT. Each field stays null until its setter is called.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BuildReceiverDeterminationXsltRequest {

    private List<ReceiverSettings> receiverSettingsList;

    private String piIntegrationObjectId;

    private XsltMode xsltMode;

    private String partnerId;

    private String targetAgentId;
}
