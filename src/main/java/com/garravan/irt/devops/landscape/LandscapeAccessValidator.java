/*
 * Decides whether the current user may act on a landscape found by id, by name or through a
 * ticket's main landscape, always within the organization the user facade returns. The validate
 * methods first resolve the landscape and throw ObjectNotFoundException when it is missing. They
 * then hand it to validate, which rejects archived landscapes before it checks access.
 * checkIfUserCanWorkWithLandscape answers only the access question: it never throws and skips the
 * archive check.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Who may work with a landscape: with restricted access only its developers and admins. Archived
 * landscapes take no new work at all.
 */
@Service
@RequiredArgsConstructor
public class LandscapeAccessValidator {

    private final LandscapeDao landscapeDao;
    private final TicketDao ticketDao;
    private final UserServiceFacade userServiceFacade;

    @Getter
    @RequiredArgsConstructor
    public enum Operation {
        /**
         * The title is placed inside the error messages, e.g. "The user has no right to create
         * tickets for landscape X".
         */
        CREATE_TICKET("create tickets for"),
        IMPORT_TRANSPORT("import transports into");

        private final String title;
    }

    /**
     * Returns false instead of throwing for an unknown landscape and ignores the archived flag, so
     * an archived landscape still counts as workable here.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, userServiceFacade.retrieveOrganizationId(), false);
        return landscape != null && userHasAccess(landscape);
    }

    public void validateByLandscapeId(Operation operation, String landscapeId) {
        validateByLandscapeId(operation, landscapeId, false);
    }

    public void validateByLandscapeId(Operation operation, String landscapeId, boolean batchMode) {
        // A null id skips the lookup and ends in the same not-found exception, with "null" in its
        // message.
        Landscape landscape = landscapeId == null ? null : landscapeDao.getByIdAndOrganizationId(landscapeId, userServiceFacade.retrieveOrganizationId(), batchMode);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Landscape %s is not found", landscapeId));
        }
        validate(operation, landscape);
    }

    public void validateByLandscapeName(Operation operation, String landscapeName) {
        // The criteria are built even for a null name; the null check only skips the search.
        LandscapeSearchCriteria criteria = LandscapeSearchCriteria.builder(userServiceFacade.retrieveOrganizationId()).name(landscapeName).build();
        List<Landscape> landscapes = landscapeName == null ? List.of() : landscapeDao.searchByCriteria(criteria, false);
        if (landscapes.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Landscape %s is not found", landscapeName));
        }
        // When several landscapes match the name, only the first one returned is checked.
        validate(operation, landscapes.get(0));
    }

    public void validateByTicketId(Operation operation, String ticketId) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, userServiceFacade.retrieveOrganizationId(), false);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Ticket %s is not found", ticketId));
        }
        // The ticket's main landscape goes through the id path in non-batch mode, so a ticket
        // without a main landscape id ends in the landscape not-found exception.
        validateByLandscapeId(operation, ticket.getMainLandscapeId());
    }

    private void validate(Operation operation, Landscape landscape) {
        // The archive check comes first, so for an archived landscape every user gets the archive
        // message, even one who also lacks rights.
        if (landscape.getDeserializedAdditionalData().isArchived()) {
            throw new ApplicationException(String.format("Landscape %s is archived: nobody may %s it", landscape.getName(), operation.getTitle()));
        }
        if (!userHasAccess(landscape)) {
            throw new ApplicationException(String.format("The user has no right to %s landscape %s", operation.getTitle(), landscape.getName()));
        }
    }

    private boolean userHasAccess(Landscape landscape) {
        Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
        // Access holds when access is not restricted, for any admin, or when the current user's
        // email appears in the developer list, matched with contains and so compared exactly.
        return !additionalData.isRestrictAccess()
            || AuthorizationUtils.isAdmin()
            || additionalData.getLandscapeDeveloperEmails().contains(userServiceFacade.retrieveCurrentUserEmail());
    }
}
