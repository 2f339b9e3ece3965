/*
 * Holds the transport configuration state for a transport item. This covers the configuration
 * data, per-landscape-item object metadata, module and attribute name lookups, security content
 * references, validation errors, related-object information and target parameter values before
 * transport. The three-argument constructor sorts the parameter lists of the configuration data in
 * place according to its type tag, so lists appear in a stable key order. Lombok generates the
 * accessors and toString, and the fields marked JsonIgnore are left out of Jackson serialization.
 */
package com.garravan.irt.devops.transport.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationData;
import com.garravan.irt.common.model.transport.ObjectInfoAcrossCompositeLandscape;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.devops.transport.pro.adaptermetadata.AttributeInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class CurrentTransportConfiguration {

    private TransportConfigurationData transportConfigurationData;
    private Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap;
    //module Id -> module name
    private Map<String, String> modulesMap;
    //attribute id -> attribute info
    private Map<String, AttributeInfo> attributesInfoMap;

    //landscape item id -> security content references which are defined but not found on the target tenant
    private Map<String, List<SecurityContentReference>> landscapeItemIdToNotFoundSecurityContentReferencesMap;

    /**
     * Left out of JSON output by Jackson but still included by the generated toString.
     */
    @JsonIgnore
    private List<SecurityContentReference> simpleSecurityContentReferences;

    @JsonIgnore
    private Map<String, SecurityContentReferenceStorage> landscapeItemIdToSecurityContentReferenceStorageMap;

    /**
     * Filled by the three-argument constructor from the error text of each validation error; the
     * setters do not keep it in sync with the list it was derived from.
     */
    private List<String> validationErrors;

    @JsonIgnore
    private List<TransportConfigurationValidationError> transportConfigurationValidationErrors;

    private String reasonOfTransportDenied;

    private List<RelatedObjectInfo> relatedObjectInfoList;
    private List<ObjectInfoAcrossCompositeLandscape> objectInfoAcrossCompositeLandscapeList;

    //parameter metadata technical id -> parameter metadata and value on the target system before transport is done
    private Map<String, TransportConfigurationParameterMetadataAndValue> targetObjectParameterValuesBeforeTransport;

    /**
     * Calls getType on transportConfigurationData, so the argument must not be null. The sorting
     * changes the lists inside the object the caller passed in.
     */
    public CurrentTransportConfiguration(
        TransportConfigurationData transportConfigurationData,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors) {
        this.landscapeItemToTransportConfigurationObjectMetadataMap = landscapeItemToTransportConfigurationObjectMetadataMap;
        this.transportConfigurationValidationErrors = transportConfigurationValidationErrors;
        this.validationErrors = Utils.getValuesList(transportConfigurationValidationErrors, TransportConfigurationValidationError::getError);
        // Each case casts according to the type tag, so the tag must match the runtime class or a
        // ClassCastException follows; other types keep their original order.
        switch (transportConfigurationData.getType()) {
            case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA:
                ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;
                // The sort is ascending by parameter key in natural String order; for example,
                // keys "b", "c", "a" end up as "a", "b", "c". A null key would cause a
                // NullPointerException during comparison.
                proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                proChannelTransportConfigurationData.getModuleParameters()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                break;
            case CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA:
                CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) transportConfigurationData;
                cpiIflowTransportConfigurationData.getExternalConfigurationParameters()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                break;
            case API_PROXY_TRANSPORT_CONFIGURATION_DATA:
                ApiProxyTransportConfigurationData apiProxyTransportConfigurationData = (ApiProxyTransportConfigurationData) transportConfigurationData;
                TransportConfigurationParameterData url = null;
                List<TransportConfigurationParameterData> targetEndPointProperties = new ArrayList<>();
                // The URL parameter is matched by parameter name, but the remaining parameters are
                // sorted by parameter key.
                for (TransportConfigurationParameterData transportConfigurationParameterData : apiProxyTransportConfigurationData.getTargetEndPointProperties()) {
                    if (transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName().equals("targetEndpoint.url")) {
                        // If several parameters carry this name, the last one seen is kept here.
                        url = transportConfigurationParameterData;
                    } else {
                        targetEndPointProperties.add(transportConfigurationParameterData);
                    }
                }
                // Example: with the URL parameter plus parameters keyed "z" and "a", the final
                // list is the URL parameter, then "a", then "z".
                targetEndPointProperties.sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                // A new list replaces the old one so the URL parameter can go first; when no URL
                // parameter was found, the list holds only the sorted rest.
                apiProxyTransportConfigurationData.setTargetEndPointProperties(new ArrayList<>());
                if (url != null) {
                    apiProxyTransportConfigurationData.getTargetEndPointProperties().add(url);
                }
                apiProxyTransportConfigurationData.getTargetEndPointProperties().addAll(targetEndPointProperties);
                break;
            case KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA:
                KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) transportConfigurationData;
                keyValueMapTransportConfigurationData.getValues()
                    .sort(Comparator.comparing(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterKey()));
                break;
            default:
                //do nothing
                break;
        }
        // The data is assigned only after its lists have been reordered.
        this.transportConfigurationData = transportConfigurationData;
    }

    /**
     * Replaces the Lombok getter for this field. It creates an empty HashMap on first call, so
     * callers never receive null and can put entries into the returned map directly.
     */
    public Map<String, TransportConfigurationParameterMetadataAndValue> getTargetObjectParameterValuesBeforeTransport() {
        if (this.targetObjectParameterValuesBeforeTransport == null) {
            this.targetObjectParameterValuesBeforeTransport = new HashMap<>();
        }
        return targetObjectParameterValuesBeforeTransport;
    }
}
