/*
 * A stateless mapper, used through the shared INSTANCE, that copies fields from CPI client
 * artifacts and run-step properties into new model objects, one per input. The list methods map
 * element by element in order and return unmodifiable lists from Stream.toList, and a null
 * artifact inside a list maps to a null element.
 */
package com.garravan.irt.hcp.integration.util;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.List;

/**
 * Maps what the CPI clients return to the program's model. Null input gives null.
 */
public class CpiDtoMapper {

    public static final CpiDtoMapper INSTANCE = new CpiDtoMapper();

    public List<CpiIntegrationObjectData> cpiArtifactsToCpiIntegrationObjectDataList(List<CpiArtifact> cpiArtifacts) {
        return cpiArtifacts == null ? null : cpiArtifacts.stream().map(this::cpiArtifactToCpiIntegrationObjectData).toList();
    }

    /**
     * The package coordinates go to the additional data.
     */
    public CpiIntegrationObjectData cpiArtifactToCpiIntegrationObjectData(CpiArtifact cpiArtifact) {
        if (cpiArtifact == null) {
            return null;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
        cpiIntegrationObjectData.setExternalId(cpiArtifact.getExternalId());
        cpiIntegrationObjectData.setTechnicalName(cpiArtifact.getTechnicalName());
        cpiIntegrationObjectData.setDisplayedName(cpiArtifact.getDisplayedName());
        cpiIntegrationObjectData.setDescription(cpiArtifact.getDescription());
        cpiIntegrationObjectData.setVersion(cpiArtifact.getVersion());
        // The package's displayed name goes to the packageName field, while its technical name and
        // external id go to the additional data below.
        cpiIntegrationObjectData.setPackageName(cpiArtifact.getPackageDisplayedName());
        cpiIntegrationObjectData.setCreationDate(cpiArtifact.getCreationDate());
        cpiIntegrationObjectData.setModificationDate(cpiArtifact.getModificationDate());
        // The package values are set on the deserialized additional data, and
        // serializeAdditionalData is called after both setters so the returned object carries
        // both.
        CpiIntegrationObjectData.AdditionalData additionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        additionalData.setPackageTechnicalName(cpiArtifact.getPackageTechnicalName());
        additionalData.setPackageExternalId(cpiArtifact.getPackageExternalId());
        cpiIntegrationObjectData.serializeAdditionalData();
        return cpiIntegrationObjectData;
    }

    /**
     * Run-step properties copy name and value unchanged, in input order.
     */
    public List<RunStepProperty> messageRunStepPropertiesToRunStepProperties(List<MessageProcessingLogRunStep.RunStepProperty> properties) {
        return properties == null ? null : properties.stream().map(property -> {
            RunStepProperty runStepProperty = new RunStepProperty();
            runStepProperty.setName(property.getName());
            runStepProperty.setValue(property.getValue());
            // The property type string must exactly match an enum constant name, or valueOf throws
            // IllegalArgumentException. A null type stays null rather than failing.
            runStepProperty.setPropertyType(property.getPropertyType() == null ? null : PropertyType.valueOf(property.getPropertyType()));
            return runStepProperty;
        }).toList();
    }
}
