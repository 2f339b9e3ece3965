/*
 * Parses and builds the bar-separated names of partner directory tracked objects and turns them
 * into predicates for filtering. Parameter names have the form pid|paramId, and alternative
 * partner names have the form agency|scheme|id. The read methods split names on the bar, and the
 * write methods join the parts back together. The identify methods take the parameter id out of a
 * name and test it against the class constants. The criteria factories pair those tests with an
 * object-type check, so callers can filter collections of TrackedObject. All members are static
 * and hold no state.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Optional;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PartnerDirectoryUtils {

    /**
     * Matched as a prefix of the parameter id, so any id that starts with this text counts as
     * interface determination.
     */
    public static final String INTERFACE_DETERMINATION = "interfaceDetermination";

    /**
     * Matched against the whole parameter id, unlike the two prefix constants.
     */
    public static final String INBOUND_CONVERSION_ENDPOINT = "InboundConversionEndpoint";

    public static final String RECEIVER_DETERMINATION = "receiverDetermination";

    public static final String ALTERNATIVE_PARTNER_DEFAULT_SCHEME = "SenderInterface";

    //
    // read
    //

    public static String retrieveParamIdFromName(String partnerDirectoryParamName) {
        // StringUtils.split treats the bar as a separator and drops empty tokens, so "p1|ext"
        // gives [p1, ext]; a name with no bar yields a single token, and index 1 then throws
        // ArrayIndexOutOfBoundsException.
        String[] pidAndId = StringUtils.split(partnerDirectoryParamName, "|");
        return pidAndId[1];
    }

    public static String retrieveParamIdFromName(TrackedObject trackedObject) {
        // Alternative partner names have three parts, agency|scheme|id, so the id is the third
        // token; every other type is read as pid|paramId.
        if (trackedObject.getObjectType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            return StringUtils.split(trackedObject.getName(), "|")[2];
        }
        return retrieveParamIdFromName(trackedObject.getName());
    }

    public static String retrievePidFromName(String partnerDirectoryParamName) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParamName, "|");
        return pidAndId[0];
    }

    //
    // write
    //

    public static String createTrackedObjectNameFromPdIdentifiers(
        String pid,
        String paramId
    ) {
        return String.format("%s|%s", pid, paramId);
    }

    public static String createTrackedObjectNameFromAlternativePartnerIdentifiers(
        String agency,
        String scheme,
        String id
    ) {
        return String.format("%s|%s|%s", agency, scheme, id);
    }

    public static String[] extractPidAndId(TrackedObject partnerDirectoryParam) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParam.getName(), "|");
        // A null name gives a null array, and any count other than exactly two tokens, such as
        // "a|b|c", is rejected with a warning, so callers must check the result for null instead
        // of catching an exception.
        if (Optional.ofNullable(pidAndId).isEmpty() || pidAndId.length != 2) {
            log.warn(
                "name of pd object with id {} is not correctly formatted: {}",
                partnerDirectoryParam.getId(),
                partnerDirectoryParam.getName()
            );
            return null;
        }

        return pidAndId;
    }

    @Deprecated
    public static String buildPid(String senderName, String interfaceName) {
        return String.format("%s~%s", senderName, interfaceName);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingName(String trackedObjectName) {
        String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(trackedObjectName);
        return PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingParamId(paramId);
    }

    public static boolean identifyReceiverDeterminationObjectUsingName(String trackedObjectName) {
        String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(trackedObjectName);
        return PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingParamId(paramId);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingParamId(String paramId) {
        // A blank id never matches; otherwise only the start is compared, so
        // "interfaceDetermination_v2" matches.
        return StringUtils.isNotBlank(paramId) && paramId.startsWith(INTERFACE_DETERMINATION);
    }

    public static boolean identifyReceiverDeterminationObjectUsingParamId(String paramId) {
        return StringUtils.isNotBlank(paramId) && paramId.startsWith(RECEIVER_DETERMINATION);
    }

    public static boolean identifyInboundConversionEndpointUsingName(String trackedObjectName) {
        String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(trackedObjectName);
        return PartnerDirectoryUtils.identifyInboundConversionEndpointUsingParamId(paramId);
    }

    public static boolean identifyInboundConversionEndpointUsingParamId(String paramId) {
        return StringUtils.isNotBlank(paramId) && paramId.equals(INBOUND_CONVERSION_ENDPOINT);
    }

    /**
     * Accepts string parameters that are either the inbound conversion endpoint or an interface
     * determination; binary parameters never pass.
     */
    public static Predicate<TrackedObject> createLinkingCriteriaForStringParameters() {
        return createInboundConversionEndpointCriteria()
            .or(createInterfaceDeterminationStringParameterCriteria());
    }

    public static Predicate<TrackedObject> createInterfaceDeterminationCriteria() {
        // The type check comes first and short-circuits, so the names of objects of other types
        // are never split.
        return trackedObject ->
            TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType()) && PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingName(trackedObject.getName());
    }

    public static Predicate<TrackedObject> createReceiverDeterminationCriteria() {
        return trackedObject ->
            TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType()) && PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingName(trackedObject.getName());
    }

    private static Predicate<TrackedObject> createInboundConversionEndpointCriteria() {
        return trackedObject -> TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType()) && PartnerDirectoryUtils.identifyInboundConversionEndpointUsingName(trackedObject.getName());
    }

    private static Predicate<TrackedObject> createInterfaceDeterminationStringParameterCriteria() {
        return trackedObject ->
            TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType()) && PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingName(trackedObject.getName());
    }
}
