/*
 * parse reads four hidden input fields of the page HTML through field, requiring only the secure
 * id to be present.
 */
package com.garravan.irt.service.webpagescraping;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The window and security ids of a Web Dynpro session, read from the hidden fields of its first page;
 * every event posted to the session sends them back.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class SapWdParameters {

    private final String sapWdAppwndid;
    private final String sapWdCltwndid;
    private final String sapWdNoRefresh;
    private final String sapWdSecureId;

    public static SapWdParameters parse(String page) {
        String secureId = field(page, "sap-wd-secure-id");
        // Only the secure id is required; the other three are null when their input tag is
        // missing.
        if (secureId == null) {
            throw new ApplicationException("Can't find the Web Dynpro session parameters on the page");
        }
        return new SapWdParameters(field(page, "sap-wd-appwndid"), field(page, "sap-wd-cltwndid"), field(page, "sap-wd-norefresh"), secureId);
    }

    private static String field(String page, String name) {
        // Finds the first input tag whose double-quoted name attribute equals the field name;
        // Pattern.quote makes the hyphens in the name literal.
        Matcher input = Pattern.compile("<input[^>]*\\bname=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(page);
        if (!input.find()) {
            return null;
        }
        Matcher value = Pattern.compile("\\bvalue=\"([^\"]*)\"").matcher(input.group());
        // E.g. <input type="hidden" name="sap-wd-secure-id" value="a1"> gives a1; a matching tag
        // with no value attribute gives "".
        return value.find() ? value.group(1) : "";
    }
}
