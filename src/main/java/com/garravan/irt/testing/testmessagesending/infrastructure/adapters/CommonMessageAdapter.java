/*
 * Sends test messages over HTTP through a sender built by a MessageSenderFactory and turns the
 * outcome into a MessageSendingResult or a CpiMessageProcessingException carrying a message
 * processing log ID. sendHttpRequest is the shared path for the subclasses: it sends, takes the
 * log ID from the response header or else looks it up by correlation ID through the injected
 * MessageProcessingLogClient, and then checks the status. Other public helpers pick an HTTP
 * method, send with or without OAuth, format a response as error text and wrap payloads in a SOAP
 * envelope.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.CpiMessageProcessingException;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;

@Slf4j
@Component
public class CommonMessageAdapter {

    private final MessageProcessingLogClient messageProcessingLogClient;

    public CommonMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        this.messageProcessingLogClient = messageProcessingLogClient;
    }

    /**
     * Sends the request and always tries to attach a log ID. A failed send yields a result instead
     * of an exception only when handleHttpError is set and the error is an
     * HttpServerErrorException; that result carries the server's body, headers and status. Any
     * other thrown exception, and any non-2xx response returned without an exception, becomes a
     * CpiMessageProcessingException.
     */
    public MessageSendingResult sendHttpRequest(
        RequestContext requestContext,
        HttpEntity<byte[]> request,
        String url,
        HttpMethod httpMethod,
        MessageSenderFactory messageSenderFactory,
        boolean handleHttpError
    ) {
        // Stays null if sendMessage throws, so the lookup in the catch block always falls back to
        // the correlation ID header of the outgoing request.
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = messageSenderFactory
                .createMessageSender()
                .sendMessage(
                    requestContext,
                    url,
                    httpMethod,
                    request
                );
        } catch (Exception ex) {
            // wait before looking up the message processing log
            try {
                Thread.sleep(2_000L);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag so callers can still see the interruption; the log
                // ID lookup below runs anyway.
                Thread.currentThread().interrupt();
                log.error("InterruptedException: ", interruptedException);
            }
            String messageProcessingLogId = getMessageProcessingLogId(
                responseEntity,
                requestContext,
                request.getHeaders().getFirst("SAP_MplCorrelationId")
            );
            // Only server-side (5xx) errors become a result, and only when the caller asked for
            // it. Client errors and transport failures fall through to the exception below.
            if (handleHttpError && ex instanceof HttpServerErrorException httpServerErrorException) {
                return MessageSendingResult.builder()
                    .url(url)
                    .messageProcessingLogId(messageProcessingLogId)
                    .responseEntity(new ResponseEntity<>(
                        httpServerErrorException.getResponseBodyAsString(),
                        httpServerErrorException.getResponseHeaders(),
                        httpServerErrorException.getStatusCode()
                    ))
                    .build();
            }
            String errorMessage = String.format("Can't send message: %s", ExceptionUtils.getMessage(ex));
            log.warn(errorMessage, ex);
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        String messageProcessingLogId = getMessageProcessingLogId(
            responseEntity,
            requestContext,
            request.getHeaders().getFirst("SAP_MplCorrelationId")
        );

        // Covers any non-2xx status the sender returned instead of throwing. The exception text
        // lists method, URL, status, headers and body.
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format("Http request:%n%s", buildStringFromResponseEntity(url, httpMethod, responseEntity));
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }

        return MessageSendingResult.builder()
            .url(url)
            .messageProcessingLogId(messageProcessingLogId)
            .responseEntity(responseEntity)
            .build();
    }

    /**
     * Defaults to POST when the property is null or its value is empty; otherwise the value is
     * upper-cased, so "put" becomes PUT.
     */
    public HttpMethod defineHttpMethod(RunStepProperty httpMethodProperty) {
        HttpMethod method = HttpMethod.POST;
        if (httpMethodProperty != null && StringUtils.isNotEmpty(httpMethodProperty.getValue())) {
            method = HttpMethod.valueOf(httpMethodProperty.getValue().toUpperCase());
        }
        return method;
    }

    /**
     * Sends directly, with no log ID lookup and no status check. The shouldUseOauth flag chooses
     * between the authenticated and the unauthenticated sender call, and any exception is
     * rewrapped as an ApplicationException with the original as its cause.
     */
    public ResponseEntity<String> sendMessageWithOauthOption(MessageSendingContext messageSendingContext) {
        try {
            if (messageSendingContext.isShouldUseOauth()) {
                return messageSendingContext.getMessageSenderFactory().createMessageSender().sendMessage(
                    messageSendingContext.getRequestContext(), messageSendingContext.getIflmapUrl(), messageSendingContext.getHttpMethod(),
                    messageSendingContext.getRequest()
                );
            } else {
                return messageSendingContext.getMessageSenderFactory().createMessageSender().sendMessageWithoutAuthentication(
                    messageSendingContext.getRequestContext(), messageSendingContext.getIflmapUrl(), messageSendingContext.getHttpMethod(),
                    messageSendingContext.getRequest()
                );
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while sending message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Prefers the log ID header of the response. Only when that header is absent, or there is no
     * response, does it query logs by correlation ID and take the first entry's message GUID.
     * Returns null when neither source yields an ID.
     */
    public String getMessageProcessingLogId(
        ResponseEntity<String> responseEntity,
        RequestContext requestContext,
        String correlationId
    ) {
        String messageProcessingLogId = null;
        if (responseEntity != null) {
            messageProcessingLogId = responseEntity.getHeaders().getFirst("SAP_MessageProcessingLogID");
        }
        if (messageProcessingLogId == null) {
            List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationId(
                requestContext,
                correlationId
            );
            if (CollectionUtils.isNotEmpty(messageProcessingLogs)) {
                messageProcessingLogId = messageProcessingLogs.get(0).getMessageGuid();
            }
        }
        return messageProcessingLogId;
    }

    /**
     * Builds multi-line text holding the method and URL, the status name and numeric code, each
     * response header with its values joined by commas, and the body. This text is the message of
     * the non-2xx exception.
     */
    public String buildStringFromResponseEntity(String iflmapUrl, HttpMethod httpMethod, ResponseEntity<String> responseEntity) {
        StringBuilder result = new StringBuilder();
        result
            .append(httpMethod).append(" ").append(iflmapUrl).append(System.lineSeparator())
            .append("Status: ").append(responseEntity.getStatusCode()).append(" ").append(responseEntity.getStatusCodeValue()).append(System.lineSeparator())
            .append("Response headers:").append(System.lineSeparator())
            .append(System.lineSeparator());
        responseEntity.getHeaders().keySet().forEach(headerName -> {
            result
                .append(headerName).append(": ")
                .append(StringUtils.join(responseEntity.getHeaders().get(headerName), ", "));
        });
        result
            .append(System.lineSeparator())
            .append("Response body:")
            .append(System.lineSeparator())
            .append(System.lineSeparator())
            .append(responseEntity.getBody());
        return result.toString();
    }

    /**
     * Leaves the payload unchanged when its root element is named Envelope, in any namespace.
     * Otherwise it decodes the payload with the given encoding, drops a leading XML declaration
     * and places the text inside a SOAP Body. If parsing fails, as it does for non-XML input, or
     * the encoding is unsupported, the error is logged and the original bytes are returned.
     */
    public byte[] wrapToSoapEnvelopIfNecessary(byte[] messagePayload, String encoding) {
        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element envelopElement = XmlJdom2Utils.getSingleElementByXPath(
                document,
                "/*[local-name()='Envelope']"
            ).orElse(null);

            if (envelopElement != null) {
                return messagePayload;
            }
            String stringifiedMessagePayload = new String(messagePayload, encoding);
            // Removes the declaration and the whitespace after it, because a declaration may only
            // appear at the start of a document. For "<?xml version='1.0'?>\n<a/>" only "<a/>" is
            // kept.
            stringifiedMessagePayload = stringifiedMessagePayload.replaceAll("^<\\?xml[^>]*\\?>\\s*", "");
            String soapEnvelopPayload =
                """
                    <SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>
                        <SOAP:Header/>
                        <SOAP:Body>
                    %s
                        </SOAP:Body>
                    </SOAP:Envelope>""".formatted(stringifiedMessagePayload);
            messagePayload = soapEnvelopPayload.getBytes(encoding);
        } catch (IOException | JDOMException ex) {
            log.error("Can't wrap (or check) a message to soap envelope", ex);
        }
        return messagePayload;
    }
}
