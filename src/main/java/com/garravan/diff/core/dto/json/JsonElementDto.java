/*
 * Wraps one node of a Jackson tree with its path, the diff type the comparator assigns and a link
 * to the paired value of the other version. Children are built on demand and cached, so the
 * comparators and printers work on the same child instances and see the diff types set on them.
 */
package com.garravan.diff.core.dto.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A JSON value under comparison, the counterpart of XmlElementDto. The path names members by key
 * and array items by 1-based index, as in "/order/items[2]/id"; the root's path is "/".
 */
@Getter
@Setter
@ToString(of = {"id", "path", "diffType"})
public class JsonElementDto {

    // A random UUID per instance; the printers put it, and the counterpart's, on each diff line to
    // link the two sides.
    private String id = UUID.randomUUID().toString();
    /**
     * The member name, null for the root and for array items.
     */
    private String name;
    private String path;
    private JsonNode value;
    // Set by the comparator; null when the value exists on one side only.
    private JsonElementDto targetJsonElementDto;
    private DiffType diffType = DiffType.NONE;
    // Null until getChildren first runs; scalars then keep an empty list.
    private List<JsonElementDto> children;

    public JsonElementDto(String name, String path, JsonNode value) {
        this.name = name;
        this.path = path;
        this.value = value;
    }

    /**
     * Object members in document order, or array items; built on the first call.
     */
    public List<JsonElementDto> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            if (value.isObject()) {
                for (Map.Entry<String, JsonNode> member : value.properties()) {
                    // The root's "/" is dropped before joining, so the root's member "order" gets
                    // "/order" rather than "//order".
                    children.add(new JsonElementDto(member.getKey(), ("/".equals(path) ? "" : path) + "/" + member.getKey(), member.getValue()));
                }
            } else if (value.isArray()) {
                for (int ind = 0; ind < value.size(); ind++) {
                    // Example: the third item of "/items" gets "/items[3]".
                    children.add(new JsonElementDto(null, path + "[" + (ind + 1) + "]", value.get(ind)));
                }
            }
        }
        return children;
    }

}
