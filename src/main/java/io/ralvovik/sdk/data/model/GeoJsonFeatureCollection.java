/*
 * Public-field holder for a GeoJSON feature collection, where each feature carries properties (id,
 * name, categories) and a geometry with a type and coordinate list.
 */
package io.ralvovik.sdk.data.model;

import java.util.List;

public class GeoJsonFeatureCollection {

    public String type;

    public List<Feature> features;

    public static class Feature {

        public Property properties;
        public Geometry geometry;
        public String type;

    }

    public static class Property {

        public String id;

        public String name;

        public List<String> categories;

    }

    public static class Geometry {

        public List<Double> coordinates;

        public String type;

    }

}
