// Stand-in for the Firebase client: a JSON tree read from the database, mapped with Jackson.
package com.google.firebase.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /**
     * Jackson maps values here and skips unknown keys for every class, whereas Firebase's own
     * mapper logs a warning for them unless the class has IgnoreExtraProperties.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String key;
    private final JsonNode node;

    DataSnapshot(String key, JsonNode node) {
        this.key = key;
        this.node = node;
    }

    static String lastSegment(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null && !node.isNull() && !node.isMissingNode();
    }

    public DataSnapshot child(String path) {
        String relative = path.replaceAll("^/+|/+$", "");
        JsonNode current = node;
        for (String segment : relative.split("/")) {
            if (current == null) {
                break;
            }
            current = current.isArray() && segment.matches("\\d+") ? current.get(Integer.parseInt(segment)) : current.get(segment);
        }
        return new DataSnapshot(lastSegment(relative), current);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node != null && node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                children.add(new DataSnapshot(field.getKey(), field.getValue()));
            }
        } else if (node != null && node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                if (!node.get(i).isNull()) {
                    children.add(new DataSnapshot(String.valueOf(i), node.get(i)));
                }
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        if (!exists()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, valueType);
        } catch (JsonProcessingException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName(), e);
        }
    }
}
