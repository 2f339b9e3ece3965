/*
 * Turns an optional identifier into an order number. Blank input falls back to the default "1",
 * input over the fifty-character limit is rejected, and anything else is returned unchanged.
 */
package com.garravan.irt.testing;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class ExternalBaselineOrderNumberResolver {

    public static final int MAX_LENGTH = 50;
    public static final String DEFAULT_ORDER_NUMBER = "1";

    public static String resolveFromSapApplicationId(String sapApplicationId) {
        if (StringUtils.isBlank(sapApplicationId)) {
            return DEFAULT_ORDER_NUMBER;
        }
        // The check is strictly greater, so exactly 50 characters pass and 51 throw.
        if (sapApplicationId.length() > MAX_LENGTH) {
            throw new ApplicationException("SapApplicationId length " + sapApplicationId.length() + " exceeds maximum of " + MAX_LENGTH);
        }
        return sapApplicationId;
    }

}
