/*
 * Serializable HTTP header pair, plus a helper that turns a header map into a list of Header
 * objects.
 */
package com.garravan.irt.common.model.testingtool.messagesending.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One HTTP header (key and value) of a send message request.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Header implements Serializable {

    private String key;
    private String value;

    /**
     * One header per map entry, in the map's order; values are turned into text. A null map
     * gives null.
     */
    public static List<Header> fromMap(Map<String, ?> headers) {
        // A null map gives null rather than an empty list; an empty map gives an empty list.
        if (headers == null) {
            return null;
        }
        List<Header> result = new ArrayList<>();
        // Objects.toString with a null default keeps a null value as null instead of the text
        // "null"; e.g. {"Content-Type": "text/xml", "X-Count": 3} gives the values "text/xml" and
        // "3".
        headers.forEach((key, value) -> result.add(new Header(key, Objects.toString(value, null))));
        return result;
    }
}
