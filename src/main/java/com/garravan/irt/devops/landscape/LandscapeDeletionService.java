/*
 * Deletes a composite landscape and all of its landscapes inside one transaction, but only after
 * every landscape has been checked for tickets or transports. The composite landscape is loaded
 * through the search service, which throws when the id is not found in the organization. The first
 * landscape with any ticket or transport aborts the whole deletion before anything has been
 * deleted.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes a composite landscape with its landscapes, as long as no ticket or transport refers to
 * any of them (those keep their history: archive the landscape instead).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeDeletionService {

    private final LandscapeDao landscapeDao;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    @Transactional
    public void deleteCompositeLandscape(String compositeLandscapeId, String organizationId) {
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, false);
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            if (landscapeDao.countTicketsAndTransportsOfLandscape(landscape.getId()) > 0) {
                throw new ApplicationException(String.format(
                    "Composite landscape %s can't be deleted: landscape %s has tickets or transports. Archive it instead",
                    compositeLandscape.getName(), landscape.getName()));
            }
        }
        // Runs only after every landscape has passed the check, so a refused deletion leaves
        // everything in place; the landscapes are removed before the composite landscape row.
        compositeLandscape.getLandscapes().forEach(landscape -> landscapeDao.deleteById(landscape.getId()));
        landscapeDao.deleteCompositeLandscape(compositeLandscapeId, organizationId);
        log.info("Composite landscape {} ({}) is deleted", compositeLandscape.getName(), compositeLandscapeId);
    }
}
