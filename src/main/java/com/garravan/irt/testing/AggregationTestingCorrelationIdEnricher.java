/*
 * Decodes the inbound payload and uses the configured regex to find where the aggregator reads its
 * correlation id. It splices the test correlation id in there and stores the re-encoded bytes in
 * the same BlobStoreEntry. Only the first match changes, and a payload the regex doesn't match
 * fails with ApplicationException before anything is written.
 */
package com.garravan.irt.testing;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Writes the correlation id of a test message into the inbound payload for testing with an
 * aggregator, so the aggregated outbound message can be related to the test run.
 */
@Slf4j
@Component
public class AggregationTestingCorrelationIdEnricher {

    /**
     * Replaces the first match of the inbound message correlation id regex (its first group when it
     * has one) with the correlation id, put into the inbound correlation id template when one is set
     * ("prefix-%s-suffix"). The payload must be decompressed.
     */
    public void injectAggregationCorrelationIdToTheInboundMessagePayload(Message inboundMessage, BlobStoreEntry inboundMessagePayload,
                                                                       IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings,
                                                                       String correlationId) {
        // The entry's own encoding is used when it is set and known to the JVM; a blank or
        // unsupported one falls back to UTF-8. The same charset encodes the result.
        Charset charset = StringUtils.isNotBlank(inboundMessagePayload.getEncoding()) && Charset.isSupported(inboundMessagePayload.getEncoding())
            ? Charset.forName(inboundMessagePayload.getEncoding()) : StandardCharsets.UTF_8;
        String payload = new String(inboundMessagePayload.getPayload(), charset);
        Matcher matcher = Pattern.compile(aggregationSettings.getInboundMessageCorrelationIdRegex()).matcher(payload);
        if (!matcher.find()) {
            throw new ApplicationException(String.format(
                "Inbound message correlation id regex %s doesn't match the payload of inbound message %s",
                aggregationSettings.getInboundMessageCorrelationIdRegex(), inboundMessage.getId()
            ));
        }
        // String.format returns a template without a format specifier as it is, and the
        // correlation id is then left out.
        String value = StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate())
            ? String.format(aggregationSettings.getInboundMessageCorrelationIdTemplate(), correlationId) : correlationId;
        // With a capture group only that group's span is replaced, otherwise the whole match.
        // Example: payload "<id>OLD</id>", regex "<id>(.*)</id>", template "T-%s" and correlation
        // id "42". Group 1 spans OLD, giving "<id>T-42</id>".
        int group = matcher.groupCount() > 0 ? 1 : 0;
        String enrichedPayload = payload.substring(0, matcher.start(group)) + value + payload.substring(matcher.end(group));
        log.debug("Correlation id {} was injected into the payload of inbound message {}", value, inboundMessage.getId());
        inboundMessagePayload.setPayload(enrichedPayload.getBytes(charset));
        // The size is recomputed from the new bytes, because the spliced value can be longer or
        // shorter than the text it replaced.
        inboundMessagePayload.setPayloadSize(inboundMessagePayload.getPayload().length);
    }
}
