/*
 * Wraps a Partner Directory string parameter as a plain text payload, built only through create.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Partner Directory string parameter (name "pid|paramId"): the payload is the parameter's value as UTF-8 text, named "/<pid>_<paramId>.txt".
 */
public class StringParameterModel extends PlainPayloadModel {

    private StringParameterModel(String technicalName, byte[] payload) {
        super(technicalName, payload, "txt");
    }

    public static StringParameterModel create(String technicalName, byte[] payload) {
        return new StringParameterModel(technicalName, payload);
    }

    /**
     * Makes every '|' in the technical name an underscore, so "P1|url" gives the base name
     * "P1_url".
     */
    @Override
    protected String getPayloadBaseName() {
        return technicalName.replace('|', '_');
    }
}
