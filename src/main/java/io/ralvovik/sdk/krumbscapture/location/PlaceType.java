/*
 * Loads a table of place categories from the bundled JSON asset into one static map keyed by
 * category id, and turns a category id back into its name. buildPlaceTypeMapFrom must run before
 * getTypeName: it parses the asset's root object, takes the array under "place_type", and has
 * Jackson bind each element's category_id, category_name and revgeo_provider into a PlaceType.
 * Equality and hashing use all three fields, while ordering uses the id alone.
 */
package io.ralvovik.sdk.krumbscapture.location;

import android.content.res.AssetManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.ralvovik.sdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A model for place type feature
 */
public class PlaceType implements Comparable<PlaceType> {

    /**
     * Key of the array inside the asset's root object; the asset must hold an array there.
     */
    public static final String PLACE_TYPE_JSON_KEY = "place_type";
    public static final String PLACE_TYPE_FILE_PATH = "place_type.json";
    private static final String CATEGORY_ID = "category_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String REVGEO_PROVIDER = "revgeo_provider";

    /**
     * Jackson fills these package-private fields directly by their JSON names, so no setters are
     * needed.
     */
    @JsonProperty(CATEGORY_ID)
    Integer categoryId;

    @JsonProperty(CATEGORY_NAME)
    String categoryName;

    @JsonProperty(REVGEO_PROVIDER)
    String revgeoProvider;

    /**
     * Null until buildPlaceTypeMapFrom succeeds; each later call replaces the whole map with a new
     * one.
     */
    private static Map<Integer, PlaceType> placeTypeMap;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PlaceType)) return false;

        PlaceType that = (PlaceType) object;
        // Equal only when id, name and provider all match, so two entries with the same id but
        // different names are not equal.
        return Utils.equals(categoryId, that.categoryId)
                && Utils.equals(categoryName, that.categoryName)
                && Utils.equals(revgeoProvider, that.revgeoProvider);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        return Utils.hash(categoryId, categoryName, revgeoProvider);
    }

    /**
     * Opens and parses the asset; an IOException is rethrown unchecked with only its message, so
     * the caller gets no checked exception to handle.
     */
    public static void buildPlaceTypeMapFrom(AssetManager assetRef) {

        try {
            final InputStream is = assetRef.open(PLACE_TYPE_FILE_PATH);
            if (is != null) {
                final ObjectMapper objectMapper = new ObjectMapper();
                JsonFactory jsonFactory = new JsonFactory();
                // Closing the parser closes the asset stream too
                try (JsonParser jp = jsonFactory.createParser(is)) {
                    // The asset's root must be a JSON object, or this cast throws
                    // ClassCastException, which the IOException handler below does not catch.
                    ObjectNode root = (ObjectNode) objectMapper.readTree(jp);
                    ArrayNode placeTypeList = (ArrayNode) root.get(PLACE_TYPE_JSON_KEY);
                    placeTypeMap = fromJSON(placeTypeList, objectMapper);
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.getLocalizedMessage());
        }
    }

    @Override
    public int compareTo(PlaceType another) {
        // Orders by category id alone, e.g. ids 3 and 7 give -1, and two entries with id 5 but
        // different names give 0 even though equals says they differ.
        return (this.categoryId < another.categoryId)
                ? -1
                : (this.categoryId > another.categoryId)
                ? 1
                : 0;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    private static Map<Integer, PlaceType> fromJSON(final ArrayNode placeTypeList,
                                                    ObjectMapper objectMapper) {

        // A later entry with an id already seen replaces the earlier one, so the map holds one
        // type per id.
        Iterator<JsonNode> jsonNodeIterator = placeTypeList.elements();
        Map<Integer, PlaceType> typeMap = new HashMap<>();

        try {
            while (jsonNodeIterator.hasNext()) {
                JsonNode realMap = jsonNodeIterator.next();
                PlaceType placeType = objectMapper.treeToValue(realMap, PlaceType.class);
                typeMap.put(placeType.categoryId, placeType);
            }
            return typeMap;
        } catch (Exception e) {
            // Any binding failure, such as a field of the wrong type, ends the whole load; no
            // partial map is kept.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Looks up a name in the shared map: an unknown id gives null, while an empty or unbuilt map
     * throws instead.
     */
    public static String getTypeName(int placeTypeId) {
        // An empty map counts as not built, so an asset with an empty array makes every lookup
        // throw.
        if (placeTypeMap != null && placeTypeMap.size() > 0) {
            if (placeTypeMap.containsKey(placeTypeId)) {
                return placeTypeMap.get(placeTypeId).getCategoryName();
            } else {
                return null;
            }
        }
        throw new RuntimeException(new Exception("Place types are not populated, call buildPlaceTypeMapFrom(AssetManager assetRef) method"));
    }
}
