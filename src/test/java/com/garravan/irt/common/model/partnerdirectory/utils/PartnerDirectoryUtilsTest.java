/*
 * Checks the static helpers that build tracked-object names from partner directory identifiers,
 * split them back, classify them by marker and combine type and name into object predicates. Names
 * are built either through the helpers or by hand with a pipe between the parts, and each
 * expectation follows from how many parts the name splits into.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import org.junit.jupiter.api.Test;

class PartnerDirectoryUtilsTest {

    /**
     * Sets only type and name, the two inputs every case here varies.
     */
    private static TrackedObject object(TrackedObjectType type, String name) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        return trackedObject;
    }

    @Test
    void namesRoundTripThroughPidAndParamId() {
        // The built name splits back into pid1 and paramX; a string with no separator has no
        // second part, so the parameter id lookup fails with an index error instead of returning
        // null.
        String name = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers("pid1", "paramX");

        assertThat(PartnerDirectoryUtils.retrievePidFromName(name)).isEqualTo("pid1");
        assertThat(PartnerDirectoryUtils.retrieveParamIdFromName(name)).isEqualTo("paramX");
        assertThatThrownBy(() -> PartnerDirectoryUtils.retrieveParamIdFromName("noSeparator"))
            .isInstanceOf(ArrayIndexOutOfBoundsException.class);
    }

    @Test
    void alternativePartnerParamIdIsTheThirdPart() {
        // Alternative-partner names hold three identifiers, so for that type the parameter id is
        // the third part, id7; for a string parameter it is the second part, v.
        String name = PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers("agency", "scheme", "id7");

        assertThat(PartnerDirectoryUtils.retrieveParamIdFromName(object(TrackedObjectType.ALTERNATIVE_PARTNER, name))).isEqualTo("id7");
        assertThat(PartnerDirectoryUtils.retrieveParamIdFromName(object(TrackedObjectType.STRING_PARAMETER, "p|v"))).isEqualTo("v");
    }

    @Test
    void extractPidAndIdRejectsNamesWithoutExactlyTwoParts() {
        // A doubled separator still yields two parts; three parts or a null name give null, not an
        // exception.
        assertThat(PartnerDirectoryUtils.extractPidAndId(object(TrackedObjectType.STRING_PARAMETER, "a||b"))).containsExactly("a", "b");
        assertThat(PartnerDirectoryUtils.extractPidAndId(object(TrackedObjectType.STRING_PARAMETER, "a|b|c"))).isNull();
        assertThat(PartnerDirectoryUtils.extractPidAndId(object(TrackedObjectType.STRING_PARAMETER, null))).isNull();
    }

    @Test
    void determinationsMatchByPrefixAndInboundEndpointExactly() {
        // Determination markers match as prefixes, so _1 or X suffixes still count, while the
        // inbound conversion endpoint needs the exact marker; a blank parameter id matches
        // nothing.
        assertThat(PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingName("p|interfaceDetermination_1")).isTrue();
        assertThat(PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingName("p|receiverDeterminationX")).isTrue();
        assertThat(PartnerDirectoryUtils.identifyInboundConversionEndpointUsingName("p|InboundConversionEndpoint")).isTrue();
        assertThat(PartnerDirectoryUtils.identifyInboundConversionEndpointUsingParamId("InboundConversionEndpoint2")).isFalse();
        assertThat(PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingParamId(" ")).isFalse();
    }

    @Test
    void criteriaCheckTheTypeBeforeTheName() {
        assertThat(PartnerDirectoryUtils.createInterfaceDeterminationCriteria())
            .accepts(object(TrackedObjectType.BINARY_PARAMETER, "p|interfaceDetermination"))
            // a string parameter is never split, so its malformed name does not throw
            .rejects(object(TrackedObjectType.STRING_PARAMETER, "malformed"));
        assertThat(PartnerDirectoryUtils.createReceiverDeterminationCriteria())
            .accepts(object(TrackedObjectType.BINARY_PARAMETER, "p|receiverDetermination"));
        // String-parameter linking takes endpoint and interface determination names but turns away
        // a binary parameter and receiver determinations.
        assertThat(PartnerDirectoryUtils.createLinkingCriteriaForStringParameters())
            .accepts(object(TrackedObjectType.STRING_PARAMETER, "p|InboundConversionEndpoint"))
            .accepts(object(TrackedObjectType.STRING_PARAMETER, "p|interfaceDetermination"))
            .rejects(object(TrackedObjectType.BINARY_PARAMETER, "p|InboundConversionEndpoint"))
            .rejects(object(TrackedObjectType.STRING_PARAMETER, "p|receiverDetermination"));
    }

    @Test
    void buildPidJoinsWithTilde() {
        assertThat(PartnerDirectoryUtils.buildPid("S", "I")).isEqualTo("S~I");
    }
}
