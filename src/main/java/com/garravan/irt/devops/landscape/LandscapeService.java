/*
 * Saves landscapes through the DAO. Before saving it gives a random UUID to the landscape and to
 * any item whose id is missing, and serializes additional data, so the deserialized form set by
 * callers is what gets stored.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Stores landscapes: their additional data (and that of their items) is written from its
 * deserialized form first.
 */
@Service
@RequiredArgsConstructor
public class LandscapeService {

    private final LandscapeDao landscapeDao;

    public void createLandscape(Landscape landscape) {
        if (landscape.getId() == null) {
            landscape.setId(UUID.randomUUID().toString());
        }
        // Runs before insert so that the serialized additional data the DAO stores matches the
        // deserialized object.
        landscape.serializeAdditionalData();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // An item id that is already set is kept, so callers may choose ids; only null ones
            // get a new UUID.
            if (landscapeItem.getId() == null) {
                landscapeItem.setId(UUID.randomUUID().toString());
            }
            landscapeItem.serializeAdditionalData();
        }
        landscapeDao.insert(landscape);
    }

    /**
     * The landscape row only; its items stay as they are.
     */
    public void updateLandscape(Landscape landscape) {
        landscape.serializeAdditionalData();
        landscapeDao.update(landscape, false);
    }
}
