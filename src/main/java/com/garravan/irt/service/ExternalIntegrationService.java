/*
 * Creates e-mail integrations and searches stored ones. createExternalIntegration builds the
 * integration with initExternalIntegration, which cleans the recipients and fills defaults. It
 * then stores the integration and one row per recipient in a single transaction. searchByCriteria
 * reads matching integrations through the mapper, can insist that every requested id was found,
 * and loads each integration's recipients with a separate query.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.dao.ExternalIntegrationMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * External integrations that alert rules notify. Integrations created with a rule are e-mail
 * integrations: a name and at least one recipient.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExternalIntegrationService {

    private final ExternalIntegrationMapper externalIntegrationMapper;

    @Transactional
    public ExternalIntegration createExternalIntegration(CreateOrUpdateExternalIntegrationRequest request, String organizationId, String userName) {
        ExternalIntegration externalIntegration = initExternalIntegration(request, organizationId, userName);
        // Recipients are inserted with the id the integration carries after this insert, so the
        // insert must run first; a runtime exception from any insert rolls back the whole
        // creation.
        externalIntegrationMapper.insert(externalIntegration);
        for (String recipient : externalIntegration.getRecipients()) {
            externalIntegrationMapper.insertRecipient(externalIntegration.getId(), recipient);
        }
        return externalIntegration;
    }

    /**
     * A new e-mail integration from the request, not stored.
     */
    public ExternalIntegration initExternalIntegration(CreateOrUpdateExternalIntegrationRequest request, String organizationId, String userName) {
        List<String> recipients = new ArrayList<>();
        if (request.getRecipients() != null) {
            // Null and blank entries are dropped and the rest are trimmed, e.g. [" a@x ", "",
            // null] gives [a@x]; duplicates are kept.
            for (String recipient : request.getRecipients()) {
                if (StringUtils.isNotBlank(recipient)) {
                    recipients.add(recipient.trim());
                }
            }
        }
        // The check runs on the cleaned list, so a request with only blank recipients fails too;
        // the message shows null when the request has no name.
        if (CollectionUtils.isEmpty(recipients)) {
            throw new ApplicationException(String.format("E-mail integration %s must have at least one recipient", request.getName()));
        }
        ExternalIntegration externalIntegration = new ExternalIntegration();
        externalIntegration.setOrganizationId(organizationId);
        // A blank name falls back to the recipients, e.g. a@x and b@y give "a@x, b@y".
        externalIntegration.setName(StringUtils.defaultIfBlank(request.getName(), String.join(", ", recipients)));
        externalIntegration.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegration.setRecipients(recipients);
        externalIntegration.setUrl(request.getUrl());
        externalIntegration.setCreatedBy(userName);
        externalIntegration.setCreationDate(new Date());
        return externalIntegration;
    }

    /**
     * Integrations found by the criteria, with their recipients; the list may be added to.
     */
    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria criteria) {
        return searchByCriteria(criteria, true, false);
    }

    /**
     * @param initRecipients      whether the recipients of e-mail integrations are read too
     * @param requireAllIdsFound  whether an id of the criteria that no integration of the
     *                            organization has is an error
     */
    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria criteria, boolean initRecipients, boolean requireAllIdsFound) {
        // Copied into an ArrayList so callers can add to the result whatever list the mapper
        // returns.
        List<ExternalIntegration> externalIntegrations = new ArrayList<>(externalIntegrationMapper.searchByCriteria(criteria));
        // Null ids skip the check and an empty list always passes; the first requested id missing
        // from the result throws, before any recipients are read.
        if (requireAllIdsFound && criteria.getExternalIntegrationIds() != null) {
            List<String> foundIds = externalIntegrations.stream().map(ExternalIntegration::getId).toList();
            for (String id : criteria.getExternalIntegrationIds()) {
                if (!foundIds.contains(id)) {
                    throw new ApplicationException(String.format("External integration with id %s not found", id));
                }
            }
        }
        if (initRecipients) {
            for (ExternalIntegration externalIntegration : externalIntegrations) {
                // One mapper call per integration found, whatever its type; the recipients are
                // copied into a list that can be changed.
                externalIntegration.setRecipients(new ArrayList<>(externalIntegrationMapper.getRecipients(externalIntegration.getId())));
            }
        }
        return externalIntegrations;
    }
}
