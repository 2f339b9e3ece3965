/*
 * Describes a scenario update that adds or removes a module, and derives its operation type from
 * the request's type string together with the module type. Two channel lists, split by whether
 * they carry password properties, are created lazily on first read and returned as live lists so
 * callers can add to them.
 */
package com.garravan.irt.testing.pi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.ScenarioUpdateRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public abstract class AddOrRemoveProModuleRequest extends ScenarioUpdateRequest {

    private IntegrationConstants.ModuleType moduleType;

    private boolean updateChannelsWithPassword;

    /**
     * Kept out of JSON by the annotation and out of Java serialization by transient, so after
     * either round trip the field is null until the getter replaces it.
     */
    @JsonIgnore
    private transient List<CommunicationChannel> channelsToUpdateWithoutPasswordProperties;

    @JsonIgnore
    private transient List<CommunicationChannel> channelsToUpdateWithPasswordProperties;

    public List<CommunicationChannel> getChannelsToUpdateWithoutPasswordProperties() {
        // Creating the list on first read also covers deserialized instances, whose field starts
        // null.
        if (channelsToUpdateWithoutPasswordProperties == null) {
            channelsToUpdateWithoutPasswordProperties = new ArrayList<>();
        }
        return channelsToUpdateWithoutPasswordProperties;
    }

    public List<CommunicationChannel> getChannelsToUpdateWithPasswordProperties() {
        if (channelsToUpdateWithPasswordProperties == null) {
            channelsToUpdateWithPasswordProperties = new ArrayList<>();
        }
        return channelsToUpdateWithPasswordProperties;
    }

    @JsonIgnore
    @Override
    public OperationType getOperationType() {
        // A missing module type yields no operation rather than an exception.
        if (moduleType == null) {
            return null;
        }
        String type = getType();
        if (type.equals("AddProModuleRequest") && moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
            return OperationType.GARRAVAN_MODULE_ADDED;
        }
        if (type.equals("RemoveProModuleRequest") && moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
            return OperationType.GARRAVAN_MODULE_REMOVED;
        }
        // For example, type AddProModuleRequest with SAP_LOG_MODULE fails both earlier checks and
        // returns SAP_LOG_MODULE_ADDED here.
        if (type.equals("AddProModuleRequest") && moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
            return OperationType.SAP_LOG_MODULE_ADDED;
        }
        if (type.equals("RemoveProModuleRequest") && moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
            return OperationType.SAP_LOG_MODULE_REMOVED;
        }
        // Any other type string or module type ends here, so each new module type needs its own
        // add and remove checks above.
        throw new IllegalStateException(String.format("Unexpected combination of request type and module type: %s %s", type, moduleType));
    }
}
