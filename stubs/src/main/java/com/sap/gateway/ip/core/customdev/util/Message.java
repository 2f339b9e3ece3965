// Stands in for the message API of SAP Cloud Integration's script steps: the message a Groovy script step works on in the tenant stand-in.
package com.sap.gateway.ip.core.customdev.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Body, headers and exchange properties of the message; the body is kept as bytes or as the object a
 * script set.
 */
public class Message {

    private Object body;
    private Map<String, Object> headers = new LinkedHashMap<>();
    private Map<String, Object> properties = new LinkedHashMap<>();

    public Object getBody() {
        return body;
    }

    /**
     * The body as String or byte[] (other types get the body as it is).
     */
    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> type) {
        if (type == String.class) {
            return (T) (body instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : body == null ? null : body.toString());
        }
        if (type == byte[].class && body != null && !(body instanceof byte[])) {
            return (T) body.toString().getBytes(StandardCharsets.UTF_8);
        }
        // Any other target type, such as java.io.Reader or InputStream, gets the body unconverted
        // through an unchecked cast in this stub, unlike Cloud Integration, which converts the
        // body to the requested type.
        return (T) body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public <T> T getHeader(String name, Class<T> type) {
        return type.cast(headers.get(name));
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = new LinkedHashMap<>(headers);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = new LinkedHashMap<>(properties);
    }
}
