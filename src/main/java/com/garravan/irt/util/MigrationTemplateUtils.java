/*
 * Builds the list of default XSLT migration templates for one organization by probing classpath
 * resources under pitocpimigrationtemplates. getMigrationTemplates forms a relative path and a
 * display name for every direction and adapter type pair, then adds five fixed entries, handing
 * each to addToXsltDataMap. That method loads the file only if it exists and appends a template
 * flagged as default. Pairs with no packaged file are silently left out, so the size of the result
 * depends on which resources ship with the application.
 */
package com.garravan.irt.util;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class MigrationTemplateUtils {

    public static List<MigrationTemplate> getMigrationTemplates(String organizationId) {
        List<MigrationTemplate> migrationTemplates = new ArrayList<>();

        for (CommunicationChannelDirection direction : CommunicationChannelDirection.values()) {
            String directionName = direction.name().toLowerCase();
            for (AdapterType adapterType : AdapterType.values()) {
                String adapterTypeName = adapterType.name().toLowerCase();

                // "_aae" adapter variants share the templates of their base adapter
                String relativeFilePath = String.format("%s/%s-default.xslt", adapterTypeName.replace("_aae", ""), directionName);
                // Unlike the path, the name keeps any "_aae" suffix; for example, JMS with SENDER
                // gives the path "jms/sender-default.xslt" and the name "jms sender default".
                String name = String.format("%s %s default", adapterType.name().toLowerCase(), directionName);
                addToXsltDataMap(migrationTemplates, direction, adapterType, relativeFilePath, name, false, organizationId);
            }
        }
        // Retry templates live in their own folder and are flagged onlyForRetry, so they are added
        // alongside any plain jms template the loop found.
        addToXsltDataMap(migrationTemplates, CommunicationChannelDirection.SENDER, AdapterType.JMS, "retry/jms/sender-default.xslt", "retry for jms sender default", true, organizationId);
        addToXsltDataMap(migrationTemplates, CommunicationChannelDirection.RECEIVER, AdapterType.JMS, "retry/jms/receiver-default.xslt", "retry for jms receiver default", true, organizationId);
        // UNDEFINED and ANY reuse files of other adapters, so each pair gets a template even
        // though the loop looks under their own folder names.
        addToXsltDataMap(migrationTemplates, CommunicationChannelDirection.SENDER, AdapterType.UNDEFINED, "http/sender-default.xslt", "undefined sender default", false, organizationId);
        addToXsltDataMap(migrationTemplates, CommunicationChannelDirection.RECEIVER, AdapterType.UNDEFINED, "process-direct/receiver-default.xslt", "undefined receiver default", false, organizationId);
        addToXsltDataMap(migrationTemplates, CommunicationChannelDirection.SENDER, AdapterType.ANY, "process-direct/sender-default.xslt", "process-direct sender default", false, organizationId);

        return migrationTemplates;
    }

    private static void addToXsltDataMap(List<MigrationTemplate> migrationTemplates,
                                         CommunicationChannelDirection direction,
                                         AdapterType adapterType,
                                         String relativeFilePath,
                                         String name,
                                         boolean onlyForRetry,
                                         String organizationId) {
        Resource resource = new ClassPathResource("pitocpimigrationtemplates/%s".formatted(relativeFilePath));
        // A missing resource is skipped without error, which is what lets the loop try every
        // combination.
        if (resource.exists()) {
            MigrationTemplate migrationTemplate = new MigrationTemplate();
            migrationTemplate.setName(name);
            migrationTemplate.setDirection(direction);
            migrationTemplate.setAdapterType(adapterType);
            migrationTemplate.setOnlyForRetry(onlyForRetry);
            migrationTemplate.setDefaultTemplate(true);
            migrationTemplate.setOrganizationId(organizationId);

            try {
                // The whole file is read into memory as bytes, and a read failure becomes an
                // unchecked exception naming the relative path.
                migrationTemplate.setXsltPayload(IOUtils.toByteArray(resource.getInputStream()));
            } catch (IOException e) {
                throw new RuntimeException(String.format("Can't read %s", relativeFilePath), e);
            }
            migrationTemplates.add(migrationTemplate);
        }
    }
}
