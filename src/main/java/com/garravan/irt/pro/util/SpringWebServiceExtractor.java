/*
 * Makes one SOAP call and reduces every outcome to either a typed result or an
 * ApplicationException. marshalSendAndReceive takes the cached template from the factory, sends to
 * the system URL plus servicePath, and hands the reply to extractResult. Faults go through
 * extractFaultMessage, which renders each detail entry to text with detailText.
 */
package com.garravan.irt.pro.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapFaultDetailElement;
import org.springframework.ws.soap.client.SoapFaultClientException;
import org.w3c.dom.Document;

/**
 * Calls a SOAP operation of a system through the template of the system's user and hands back its
 * result: the response payload unwrapped from its JAXBElement and checked against the expected type.
 * A SOAP fault or a transport failure becomes an ApplicationException whose message holds the fault
 * string and the text of the fault detail.
 */
public class SpringWebServiceExtractor {

    /**
     * Sends the request to the service at the system's URL followed by servicePath and returns the result.
     */
    public <T> T marshalSendAndReceive(BasicAuthWebServiceTemplateFactory templateFactory, ConnectionProperties connectionProperties,
                                       String servicePath, Object request, Class<T> resultType) {
        // This is plain concatenation: a base URL without a trailing slash needs a servicePath
        // that starts with one.
        String uri = connectionProperties.getURL() + servicePath;
        Object response;
        try {
            response = templateFactory.getWebServiceTemplate(connectionProperties).marshalSendAndReceive(uri, request);
        } catch (SoapFaultClientException ex) {
            throw new ApplicationException("SOAP fault from " + uri + ": " + extractFaultMessage(ex), ex);
        } catch (WebServiceClientException ex) {
            // Exceptions of any other type pass through unchanged.
            throw new ApplicationException("SOAP call to " + uri + " failed: " + ex.getMessage(), ex);
        }
        return extractResult(response, resultType);
    }

    /**
     * The payload of a response, unwrapped from its JAXBElement; null for an empty response.
     */
    private static <T> T extractResult(Object response, Class<T> resultType) {
        // Only one JAXBElement layer is unwrapped: a JAXBElement<Foo> reply yields its Foo, and
        // any other object is checked as it is.
        Object result = response instanceof JAXBElement<?> element ? element.getValue() : response;
        // A null payload skips the type check and is returned as null, because casting null always
        // succeeds.
        if (result != null && !resultType.isInstance(result)) {
            throw new ApplicationException(String.format("Unexpected SOAP response %s, expected %s",
                result.getClass().getName(), resultType.getName()));
        }
        return resultType.cast(result);
    }

    /**
     * The fault string, followed by the text of each fault detail entry in brackets.
     */
    private static String extractFaultMessage(SoapFaultClientException ex) {
        List<String> details = new ArrayList<>();
        SoapFaultDetail faultDetail = ex.getSoapFault().getFaultDetail();
        if (faultDetail != null) {
            // Blank entries, and entries that can't be rendered, are skipped.
            for (Iterator<SoapFaultDetailElement> it = faultDetail.getDetailEntries(); it.hasNext(); ) {
                String text = detailText(it.next());
                if (StringUtils.isNotBlank(text)) {
                    details.add(text);
                }
            }
        }
        String faultString = StringUtils.defaultIfBlank(ex.getFaultStringOrReason(), "SOAP fault");
        // With fault string Invalid input and detail entries a and b, the result is "Invalid input
        // [a; b]". Without details it is the fault string alone, or "SOAP fault" when that is
        // blank.
        return details.isEmpty() ? faultString : faultString + " [" + String.join("; ", details) + "]";
    }

    private static String detailText(SoapFaultDetailElement element) {
        try {
            DOMResult result = new DOMResult();
            // An identity transformer copies the detail element's source into a fresh DOM so its
            // text can be read.
            TransformerFactory.newInstance().newTransformer().transform(element.getSource(), result);
            // The result node is a Document, whose own text content is always null.
            return StringUtils.normalizeSpace(((Document) result.getNode()).getDocumentElement().getTextContent());
        } catch (TransformerException ex) {
            // Returning null makes the caller drop this entry instead of failing the whole fault
            // report.
            return null;
        }
    }
}
