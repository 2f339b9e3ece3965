// Stands in for the SAP system: the Integration Directory of one PI/PO system, held in memory.
package com.garravan.integration.standin;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The directory objects of one system. Saved objects wait in an open change list and become the
 * active (readable) version when the change list is activated; rejecting it drops them. Objects go
 * in and out as copies, so callers never share state with the system.
 */
public class DirectorySystemState {

    /**
     * Active integrated configurations by their header (MessageHeaderID#toString).
     */
    private final Map<String, IntegratedConfiguration750> integratedConfigurations = new LinkedHashMap<>();
    /**
     * Open change lists by id, each with the objects saved in it by header.
     */
    private final Map<String, Map<String, IntegratedConfiguration750>> changeLists = new LinkedHashMap<>();
    /**
     * Communication channels by their id (CommunicationChannelID#toString).
     */
    private final Map<String, CommunicationChannel> communicationChannels = new LinkedHashMap<>();
    /**
     * The channels saved in each open change list, by their id.
     */
    private final Map<String, Map<String, CommunicationChannel>> changeListChannels = new LinkedHashMap<>();
    /**
     * The other repository and directory objects, as the simple query lists them.
     */
    private final List<RegistryObject> objects = new ArrayList<>();

    public static DirectorySystemState of(ConnectionProperties connectionProperties) {
        return SystemStandIns.state(connectionProperties.getSystemKey(), DirectorySystemState.class, DirectorySystemState::new);
    }

    public synchronized String createChangeList() {
        String id = UUID.randomUUID().toString();
        changeLists.put(id, new LinkedHashMap<>());
        return id;
    }

    public synchronized void saveIntegratedConfiguration(String changeListId, IntegratedConfiguration750 integratedConfiguration)
        throws DirectoryOperationException {
        if (integratedConfiguration.getIntegratedConfigurationID() == null) {
            throw new DirectoryOperationException("Integrated configuration without an id can't be saved");
        }
        openChangeList(changeListId).put(
            integratedConfiguration.getIntegratedConfigurationID().toString(),
            SerializationUtils.clone(integratedConfiguration)
        );
    }

    public synchronized void activateChangeList(String changeListId) throws DirectoryOperationException {
        integratedConfigurations.putAll(openChangeList(changeListId));
        communicationChannels.putAll(changeListChannels.getOrDefault(changeListId, Map.of()));
        changeLists.remove(changeListId);
        changeListChannels.remove(changeListId);
    }

    public synchronized void rejectChangeList(String changeListId) throws DirectoryOperationException {
        openChangeList(changeListId);
        changeLists.remove(changeListId);
        changeListChannels.remove(changeListId);
    }

    /**
     * Copies of the active integrated configurations.
     */
    public synchronized List<IntegratedConfiguration750> getIntegratedConfigurations() {
        List<IntegratedConfiguration750> result = new ArrayList<>();
        integratedConfigurations.values().forEach(ico -> result.add(SerializationUtils.clone(ico)));
        return result;
    }

    public synchronized void saveCommunicationChannel(CommunicationChannel communicationChannel) {
        communicationChannels.put(communicationChannel.getCommunicationChannelID().toString(), SerializationUtils.clone(communicationChannel));
    }

    /**
     * Saves the channel in the open change list; it becomes active with the change list.
     */
    public synchronized void saveCommunicationChannel(String changeListId, CommunicationChannel communicationChannel)
        throws DirectoryOperationException {
        if (communicationChannel.getCommunicationChannelID() == null) {
            throw new DirectoryOperationException("Communication channel without an id can't be saved");
        }
        openChangeList(changeListId);
        changeListChannels.computeIfAbsent(changeListId, id -> new LinkedHashMap<>())
            .put(communicationChannel.getCommunicationChannelID().toString(), SerializationUtils.clone(communicationChannel));
    }

    /**
     * Copies of the channels with the given ids, in the order asked; unknown ids are left out.
     */
    public synchronized List<CommunicationChannel> getCommunicationChannels(List<CommunicationChannelID> ids) {
        List<CommunicationChannel> result = new ArrayList<>();
        for (CommunicationChannelID id : ids) {
            CommunicationChannel channel = communicationChannels.get(id.toString());
            if (channel != null) {
                result.add(SerializationUtils.clone(channel));
            }
        }
        return result;
    }

    public synchronized void addObject(RegistryObject object) {
        objects.add(object);
    }

    /**
     * The objects of the type changed at or after the date, deleted ones only when asked for; a null name or namespace matches any.
     */
    public synchronized List<RegistryObject> findObjects(String type, Date changedSince, boolean includeDeleted, String name, String namespace) {
        return objects.stream().filter(object -> object.getType().equals(type) && !object.getChangedOn().before(changedSince)
            && (includeDeleted || !object.isDeleted()) && (name == null || name.equals(object.getName()))
            && (namespace == null || namespace.equals(object.getNamespace()))).toList();
    }

    /**
     * A repository or directory object: its type (as the tracked object types name it), name, namespace, change date and deletion.
     */
    @Getter
    @AllArgsConstructor
    public static class RegistryObject {
        private final String type;
        private final String name;
        private final String namespace;
        private final Date changedOn;
        private final boolean deleted;
    }

    private Map<String, IntegratedConfiguration750> openChangeList(String changeListId) throws DirectoryOperationException {
        Map<String, IntegratedConfiguration750> changeList = changeListId == null ? null : changeLists.get(changeListId);
        if (changeList == null) {
            throw new DirectoryOperationException(String.format("Change list %s is not open", changeListId));
        }
        return changeList;
    }
}
