/*
 * Built only through create as a plain-payload model with the fixed extension json; it overrides
 * only the base name.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Partner Directory alternative partner (name "agency|scheme|id"): the payload is its agency, scheme, id and pid as JSON, named "/<agency>_<scheme>_<id>.json".
 */
public class AlternativePartnerModel extends PlainPayloadModel {

    private AlternativePartnerModel(String technicalName, byte[] payload) {
        super(technicalName, payload, "json");
    }

    public static AlternativePartnerModel create(String technicalName, byte[] payload) {
        return new AlternativePartnerModel(technicalName, payload);
    }

    @Override
    protected String getPayloadBaseName() {
        // Every pipe becomes an underscore, so the name "a|s|i" gives the base name "a_s_i" and
        // the file "/a_s_i.json".
        return technicalName.replace('|', '_');
    }
}
