/*
 * Builds response bodies as a string-keyed map: create() starts an empty instance, and each fluent
 * method puts one entry and returns the same object, so calls chain as in
 * ResponseDto.create().data(x).message(m).
 */
package com.garravan.irt.rest.dto;

import java.util.HashMap;

/**
 * Because it is a HashMap, a repeated call for the same key replaces the earlier value, and
 * customProperty("data", ...) overwrites whatever data() stored.
 */
public class ResponseDto extends HashMap<String, Object> {

    private ResponseDto() {

    }

    public static ResponseDto create() {
        return new ResponseDto();
    }

    public ResponseDto data(Object data) {
        put("data", data);
        return this;
    }

    public ResponseDto message(String message) {
        put("message", message);
        return this;
    }

    public ResponseDto additionalData(Object additionalData) {
        put("additionalData", additionalData);
        return this;
    }

    public ResponseDto editable(boolean editable) {
        put("editable", editable);
        return this;
    }

    public ResponseDto errorType(String errorType) {
        put("errorType", errorType);
        return this;
    }

    public ResponseDto traceId(String traceId) {
        put("traceId", traceId);
        return this;
    }

    public ResponseDto userPermissions(UserPermissions userPermissions) {
        put("userPermissions", userPermissions);
        return this;
    }

    public ResponseDto customProperty(String key, String value) {
        put(key, value);
        return this;
    }

    public ResponseDto customProperty(String key, Boolean value) {
        put(key, value);
        return this;
    }

    public Object getData() {
        return get("data");
    }

    public String getMessage() {
        // Returns null when the key is absent. The cast throws ClassCastException if a non-String
        // was put under "message", for example through customProperty("message", Boolean.TRUE).
        return (String) get("message");
    }

    public String getCustomStringProperty(String key) {
        return (String) get(key);
    }

    public Boolean getCustomBooleanProperty(String key) {
        return (Boolean) get(key);
    }
}
