/*
 * Sends a test message to an HTTP sender endpoint. An XML payload wrapped in a SOAP envelope is
 * reduced to the element found under its Body, and the target URL is built from the IFlow map URL
 * and the sender's path, then adjusted with the CamelHttpPath and CamelHttpQuery run-step values.
 * The method comes from CamelHttpMethod, and the request goes through the inherited
 * sendHttpRequest, which supplies the log ID lookup and status checks.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HttpsCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    public HttpsCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);
        byte[] messagePayload = unwrapFromSoapEnvelopIfNecessary(messageSendingContext.getMessagePayload(), messageSendingContext.getMessageType());
        HttpEntity<byte[]> request = new HttpEntity<>(
            messagePayload,
            messageSendingContext.getHttpHeaders()
        );
        String url = String.format("%s/http%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getSenderMetadata().getUrl());
        url = enrichUrlWithPathAndQueryIfNecessary(url, messageSendingContext.getRunStepPropertyValues());
        HttpMethod httpMethod = defineHttpMethodForCpi(messageSendingContext.getRunStepPropertyValues());
        return sendHttpRequest(
            messageSendingContext.getRequestContext(),
            request,
            url,
            httpMethod,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }

    private String enrichUrlWithPathAndQueryIfNecessary(String url, Map<String, String> runStepPropertyValues) {
        String camelHttpPath = runStepPropertyValues.get("CamelHttpPath");
        if (url.endsWith("*")) {
            if (StringUtils.isNotEmpty(camelHttpPath)) {
                url = url.replaceAll("\\*$", camelHttpPath);
            } else {
                url = url.replaceAll("/\\*$", "");
            }
        }
        String camelHttpQuery = runStepPropertyValues.get("CamelHttpQuery");
        if (StringUtils.isNotEmpty(camelHttpQuery)) {
            url = String.format("%s?%s", url, camelHttpQuery);
        }
        return url;
    }

    private HttpMethod defineHttpMethodForCpi(Map<String, String> runStepPropertyValues) {
        String camelHttpMethod = runStepPropertyValues.get("CamelHttpMethod");
        return defineHttpMethod(camelHttpMethod);
    }

    /**
     * Follows the same rule as the inherited RunStepProperty overload but takes the raw string:
     * null or empty means POST.
     */
    public HttpMethod defineHttpMethod(String httpMethodProperty) {
        HttpMethod method = HttpMethod.POST;
        if (StringUtils.isNotEmpty(httpMethodProperty)) {
            method = HttpMethod.valueOf(httpMethodProperty.toUpperCase());
        }
        return method;
    }

    /**
     * Non-XML message types, and XML without an Envelope/Body child, pass through unchanged. Parse
     * errors are logged and also return the original bytes.
     */
    private byte[] unwrapFromSoapEnvelopIfNecessary(byte[] messagePayload, FileType messageType) {
        if (!FileType.XML.equals(messageType)) {
            return messagePayload;
        }

        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element element = XmlJdom2Utils.getSingleElementByXPath(
                document,
                "/*[local-name()='Envelope']/*[local-name()='Body']/*"
            ).orElse(null);

            if (element == null) {
                return messagePayload;
            }
            Element rootElement = document.getRootElement();
            // Copies the envelope root's namespace and its extra declarations onto the extracted
            // element. This keeps prefixes that are declared only on the envelope resolvable once
            // the element is serialized on its own.
            element.addNamespaceDeclaration(rootElement.getNamespace());
            for (Namespace namespace : rootElement.getAdditionalNamespaces()) {
                element.addNamespaceDeclaration(namespace);
            }
            messagePayload = XmlJdom2Utils.xmlElementToByteArray(element);
        } catch (IOException | JDOMException ex) {
            log.error("Can't unwrap (or check) a message from soap envelope", ex);
        }
        return messagePayload;
    }
}
