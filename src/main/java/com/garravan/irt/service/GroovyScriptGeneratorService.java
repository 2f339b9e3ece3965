/*
 * Turns a stored test run result into a Groovy script that rebuilds its message. The result is
 * loaded by id and its payload is fetched as text from the blob store. When the result records a
 * source system platform, its message properties are parsed as well. Each value goes through
 * groovyString, so it lands as a quoted literal in a processData body that sets the message body
 * and then one header or exchange property per message property.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Service;

/**
 * Writes Groovy scripts for Cloud Integration script steps that reproduce recorded messages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GroovyScriptGeneratorService {

    private final TestRunResultDao testRunResultDao;
    private final BlobStoreService blobStoreService;

    /**
     * A script whose processData sets the body, headers and exchange properties that the test run
     * result received (PI dynamic configuration entries become headers).
     */
    public String buildScriptForTestRunResult(String testRunResultId) {
        log.debug("#buildScriptForTestRunResult(String testRunResultId): {}", testRunResultId);
        TestRunResult testRunResult = testRunResultDao.getById(testRunResultId, false);
        // A result without a payload id is refused the same way as an unknown one.
        if (testRunResult == null || testRunResult.getPayloadId() == null) {
            throw new ApplicationException(String.format("Test run result %s with a payload wasn't found", testRunResultId));
        }
        String body = blobStoreService.getBlobStoreEntryWithStringifiedPayload(testRunResult.getPayloadId(), testRunResult.getOrganizationId())
            .getStringifiedPayload();
        // Without a source system platform, the script only sets the body.
        List<? extends AbstractMessageProperty> messageProperties = testRunResult.getDeserializedAdditionalData().getSourceSystemPlatform() != null
            ? testRunResult.parseMessageProperties().getMessageProperties()
            : List.of();

        StringBuilder script = new StringBuilder()
            .append("import com.sap.gateway.ip.core.customdev.util.Message\n\n")
            .append("// The message received as test run result ").append(testRunResultId).append('\n')
            .append("def Message processData(Message message) {\n")
            .append("    message.setBody(").append(groovyString(body)).append(")\n");
        for (AbstractMessageProperty messageProperty : messageProperties) {
            // Only run step properties of type TRACE_EXCHANGE_PROPERTY become exchange properties;
            // every other property, including dynamic configuration entries, is written as a
            // header.
            boolean exchangeProperty = messageProperty instanceof RunStepProperty runStepProperty
                && runStepProperty.getPropertyType() == PropertyType.TRACE_EXCHANGE_PROPERTY;
            script.append(exchangeProperty ? "    message.setProperty(" : "    message.setHeader(")
                .append(groovyString(messageProperty.getName())).append(", ").append(groovyString(messageProperty.getValue())).append(")\n");
        }
        return script.append("    return message\n}\n").toString();
    }

    /**
     * A single-quoted Groovy string literal of the text; no interpolation takes place in it.
     */
    private static String groovyString(String text) {
        // Java escaping covers backslashes, double quotes and control characters, then single
        // quotes are escaped for the Groovy delimiter; null becomes ''. E.g. the text it's
        // followed by a line break gives 'it\'s\n'.
        return "'" + StringEscapeUtils.escapeJava(StringUtils.defaultString(text)).replace("'", "\\'") + "'";
    }
}
