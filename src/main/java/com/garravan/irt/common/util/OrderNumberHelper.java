/*
 * Three public entry points pick the order expressions and flags and hand them to calculate, which
 * does the actual evaluation. The test-configuration variant reads everything from the
 * TestConfiguration. The recorded-message variant prefers the message's comparison settings and
 * falls back to the recording configuration. The Event Mesh variant only replaces a blank incoming
 * number with "1" before delegating. Every path returns the incoming number unchanged whenever no
 * value can be computed, so callers always get either that number or a computed one.
 */
package com.garravan.irt.common.util;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.fileevaluator.XpathEvaluator;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Derives the order number that tells the messages of one group apart, so that a received message
 * is matched with the expected message that has the same content rather than the same position.
 * <p>
 * The order expressions (XPaths separated by ";") are evaluated on the XML payload and their
 * values joined by "|". As numbers, values are normalized ("007" and "7" match); in alphanumeric
 * mode they are kept as text. The order number that came with the message is kept when no
 * expression is configured, when the payload is not XML or yields no value, and for a group with a
 * single message when the configuration says so. The payload is read only when needed.
 */
@Slf4j
public final class OrderNumberHelper {

    public static final String DEFAULT_ORDER_NUMBER = "1";
    /**
     * Limit in chars on the joined value. A 50-char result is kept; a 51-char result is hashed.
     */
    private static final int MAX_ORDER_NUMBER_LENGTH = 50;
    /**
     * Optional sign, digits and an optional fraction only. "1e3", ".5" or "1,000" do not match and
     * stay text even in numeric mode.
     */
    private static final Pattern DECIMAL_NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    private OrderNumberHelper() {
    }

    public static String calculateOrderNumber(IntegrationObject.TestConfiguration testConfiguration,
                                              FileType messageType,
                                              String orderNumber,
                                              boolean forciblyUseOnlyAlphanumericOrderNumbers,
                                              boolean groupHasOnlyOneOutboundMessage,
                                              Supplier<byte[]> payloadSupplier) {
        // With no test configuration there are no expressions, so the incoming number, possibly
        // null, is passed through.
        if (testConfiguration == null) {
            return orderNumber;
        }
        // Alphanumeric mode applies when either the caller forces it or the configuration asks for
        // it. The given number is kept only when the configuration flag is set and the group
        // really has a single outbound message.
        return calculate(
            testConfiguration.getOrderExpressions(),
            forciblyUseOnlyAlphanumericOrderNumbers || testConfiguration.isUseAlphaNumericOrderNumber(),
            testConfiguration.isDontCalculateOrderNumberForSingleEntry() && groupHasOnlyOneOutboundMessage,
            messageType,
            orderNumber,
            payloadSupplier
        );
    }

    /**
     * For recorded messages: the comparison settings found for the message win over the recording
     * configuration, so the number matches what testing will compute.
     */
    public static String calculateOrderNumber(Message message,
                                              ComparisonSettings comparisonSettings,
                                              IntegrationObject.RecordingConfiguration recordingConfiguration,
                                              boolean forciblyUseOnlyAlphanumericOrderNumbers,
                                              boolean groupHasOnlyOneOutboundMessage,
                                              Supplier<byte[]> payloadSupplier) {
        // Only when the settings data exists are its own flags used, so a recorded number is built
        // the same way testing will build it.
        if (comparisonSettings != null && comparisonSettings.getComparisonSettingsData() != null) {
            var settings = comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData();
            return calculate(
                settings.getOrderExpressions(),
                forciblyUseOnlyAlphanumericOrderNumbers || settings.isUseAlphaNumericOrderNumber(),
                settings.isDontCalculateOrderNumberForSingleEntry() && groupHasOnlyOneOutboundMessage,
                message.getMessageType(),
                message.getOrderNumber(),
                payloadSupplier
            );
        }
        // The recording configuration supplies only expressions. Alphanumeric mode then comes
        // solely from the caller, and the single-entry shortcut never applies.
        return calculate(
            recordingConfiguration != null ? recordingConfiguration.getOrderExpressions() : null,
            forciblyUseOnlyAlphanumericOrderNumbers,
            false,
            message.getMessageType(),
            message.getOrderNumber(),
            payloadSupplier
        );
    }

    /**
     * Recorded Event Mesh messages are numbered "1", so a result without a number gets "1" too.
     */
    public static String calculateOrderNumberForEventMesh(IntegrationObject.TestConfiguration testConfiguration,
                                                          FileType messageType,
                                                          String orderNumber,
                                                          boolean forciblyUseOnlyAlphanumericOrderNumbers,
                                                          boolean groupHasOnlyOneOutboundMessage,
                                                          Supplier<byte[]> payloadSupplier) {
        // For example, with a null testConfiguration and orderNumber "", the result is "1" instead
        // of "".
        return calculateOrderNumber(
            testConfiguration,
            messageType,
            StringUtils.defaultIfBlank(orderNumber, DEFAULT_ORDER_NUMBER),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            payloadSupplier
        );
    }

    static String calculate(String orderExpressions,
                            boolean alphanumeric,
                            boolean keepGivenOrderNumber,
                            FileType messageType,
                            String orderNumber,
                            Supplier<byte[]> payloadSupplier) {
        // These cheap checks come first so that the payload supplier is not invoked when the
        // result is already known. A null messageType also takes this path.
        if (StringUtils.isBlank(orderExpressions) || keepGivenOrderNumber || messageType != FileType.XML) {
            return orderNumber;
        }
        // The supplier is called at most once per calculation.
        byte[] payload = payloadSupplier.get();
        if (payload == null || payload.length == 0) {
            return orderNumber;
        }
        List<String> values = new ArrayList<>();
        XpathEvaluator xpathEvaluator = new XpathEvaluator();
        // Empty segments, such as the one left by a trailing ";" in "/a;;/b;", are skipped.
        for (String expression : orderExpressions.split(";")) {
            if (StringUtils.isBlank(expression)) {
                continue;
            }
            // A failing expression is logged and skipped, so the remaining expressions still
            // contribute values.
            try {
                for (String value : xpathEvaluator.getValuesUsingExpressionFromPayload(expression.trim(), payload)) {
                    if (StringUtils.isNotBlank(value)) {
                        // One expression may yield several values. All of them are kept in the
                        // order returned, after the values of earlier expressions; blank values
                        // are dropped.
                        values.add(alphanumeric ? value.trim() : normalizeNumber(value.trim()));
                    }
                }
            } catch (Exception ex) {
                log.warn("Couldn't evaluate order expression '{}': {}", expression, ex.getMessage());
            }
        }
        // This covers the case where every expression failed or matched nothing.
        if (values.isEmpty()) {
            return orderNumber;
        }
        // Example: "/o/id;/o/pos" yielding "007" and "2.50" gives "7|2.5" in numeric mode and
        // "007|2.50" in alphanumeric mode.
        String calculatedOrderNumber = String.join("|", values);
        // Long results are hashed to fit the stored order number.
        return calculatedOrderNumber.length() > MAX_ORDER_NUMBER_LENGTH
            ? HashBuilder.init().append(calculatedOrderNumber).build()
            : calculatedOrderNumber;
    }

    private static String normalizeNumber(String value) {
        // toPlainString keeps the result out of exponent form after zeros are stripped. "100"
        // stays "100", "+5.10" becomes "5.1", and "-0.0" becomes "0".
        return DECIMAL_NUMBER.matcher(value).matches() ? new BigDecimal(value).stripTrailingZeros().toPlainString() : value;
    }
}
