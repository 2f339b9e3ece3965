/*
 * Fills the PI system's directory state with four objects, then queries by object type and change
 * date. The checks cover the deleted flag, the date cutoff, the name and namespace filter, and a
 * wrong password. The state is bound to the same ConnectionProperties that each query receives.
 */
package com.garravan.irt.pro.simplequery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.standin.DirectorySystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The simple query of a PI system's repository and directory, answered by the PI stand-in from its objects.
 */
class ProSimpleQueryClientTest extends AbstractApplicationTest {

    @Autowired
    private ProSimpleQueryClient client;

    @Test
    void listsTheObjectsOfTheTypeChangedSinceTheDateAndRefusesWrongCredentials() {
        ConnectionProperties system = piSystem();
        DirectorySystemState state = DirectorySystemState.of(system);
        // The arguments are type, name, namespace, change date and a deleted flag. "Gone" is
        // flagged deleted, and "Old" is dated at the epoch, long before the 2020 cutoff.
        state.addObject(new DirectorySystemState.RegistryObject("PARTY", "Buyer", null, new Date(), false));
        state.addObject(new DirectorySystemState.RegistryObject("PARTY", "Gone", null, new Date(), true));
        state.addObject(new DirectorySystemState.RegistryObject("PARTY", "Old", null, new Date(0), false));
        state.addObject(new DirectorySystemState.RegistryObject("CONTEXT_OBJECTS", "OrderId", "urn:x", new Date(), false));

        // With the fifth argument false, "Gone" is left out as deleted and "Old" is left out as
        // older than the cutoff, so only "Buyer" remains.
        assertThat(client.query(system, TrackedObjectType.PARTY, "2020-01-01T00:00:00.000", "Europe/Berlin", false, null, null))
            .extracting(row -> row.get("Name")).containsExactly("Buyer");
        // Passing true brings "Gone" back, while "Old" still fails the date cutoff. The time zone
        // changes too, but every date is far enough from the cutoff that the result does not
        // depend on it.
        assertThat(client.query(system, TrackedObjectType.PARTY, "2020-01-01T00:00:00.000", "UTC", true, null, null))
            .extracting(row -> row.get("Name")).containsExactly("Buyer", "Gone");
        // The name and namespace arguments narrow the CONTEXT_OBJECTS query to "OrderId".
        Map<String, String> contextObject = client.query(system, TrackedObjectType.CONTEXT_OBJECTS, "2020-01-01T00:00:00.000", "UTC", false,
            "OrderId", "urn:x").get(0);
        assertThat(contextObject).containsEntry("Namespace", "urn:x").containsEntry("Deleted", "false");
        // This changes the password on the shared system object itself. The server's 401 then
        // surfaces as an ApplicationException.
        system.setPassword("wrong");
        assertThatThrownBy(() -> client.query(system, TrackedObjectType.PARTY, "2020-01-01T00:00:00.000", "UTC", false, null, null))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("401");
    }
}
