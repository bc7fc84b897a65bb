/*
 * Holds location data for a media item: an optional geo-location, a list of reverse-geocoded
 * places and a custom place name, serialized by Jackson under snake_case keys taken from the
 * string constants. Each ReverseGeoPlace hides its nested GeoLocation and PostalAddress from JSON.
 * It exposes their parts instead as flat street, city, state, country, latitude and longitude
 * properties through getters.
 */
package io.ralvovik.sdk.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Place {

    private final static String LATITUDE = "latitude";

    private final static String LONGITUDE = "longitude";

    public @JsonProperty(GEO_LOCATION) GeoLocation geoLocation = null;

    private final static String GEO_LOCATION = "geo_location";

    public @JsonProperty(REVGEO_PLACES) List<ReverseGeoPlace> reverseGeoPlaces;

    private final static String CATEGORY = "category";

    private final static String CATEGORY_ID = "category_id";

    private final static String NAME = "name";

    private final static String CONFIDENCE = "cofidence";

    private final static String REVGEO_SERVICE_PROVIDER = "revgeo_service_provider";

    public static enum RevGeoServiceProvider {
        FOURSQUARE,
        GOOGLE,
        CUSTOM
    }

    private final static String STREET = "street";

    private final static String CITY = "city";

    private final static String STATE = "state_name";

    private final static String COUNTRY = "country";

    private final static String UNFORMATTED_ADDRESS = "unformatted_address";

    private final static String REVGEO_PLACES = "revgeo_places";

    private final static String REVGEO_SOURCE_ID = "revgeo_source_id";

    private final static String CUSTOM_NAME = "custom_name";

    public @JsonProperty(CUSTOM_NAME) String customPlaceName;

    public static class PostalAddress {

        public String streetAddress;

        public String city;

        public String state;

        public String postalCode;

        public String country;

    }

    public static class ReverseGeoPlace {

        /**
         * Kept out of JSON directly; getLatitude and getLongitude below publish its coordinates as
         * separate keys.
         */
        @JsonIgnore
        public GeoLocation geoLocation;

        /**
         * Likewise hidden; its street, city, state and country surface through the getters below,
         * and postalCode is not among them.
         */
        @JsonIgnore
        public PostalAddress postalAddress;

        public String category;

        public @JsonProperty(CATEGORY_ID) String categoryId;

        public String name;

        public Double confidence;

        public @JsonProperty(UNFORMATTED_ADDRESS) String unformattedAddress;

        public @JsonProperty(REVGEO_SERVICE_PROVIDER) RevGeoServiceProvider revGeoServiceProvider;

        public @JsonProperty(REVGEO_SOURCE_ID) String revGeoSourceId;

        /**
         * Each of these getters returns null when the backing object is absent, so a place without
         * an address yields null values that a mapper excluding nulls leaves out.
         */
        public @JsonProperty(STREET) String getStreet() {
            return postalAddress != null ? postalAddress.streetAddress : null;
        }

        public @JsonProperty(CITY) String getCity() {
            return postalAddress != null ? postalAddress.city : null;
        }

        public @JsonProperty(STATE) String getState() {
            return postalAddress != null ? postalAddress.state : null;
        }

        public @JsonProperty(COUNTRY) String getCountry() {
            return postalAddress != null ? postalAddress.country : null;
        }

        /**
         * GeoLocation itself returns null when it has no Location, so a missing geoLocation and an
         * empty one both give null here.
         */
        public @JsonProperty(LATITUDE) Double getLatitude() {
            return geoLocation != null ? geoLocation.getLatitude() : null;
        }

        public @JsonProperty(LONGITUDE) Double getLongitude() {
            return geoLocation != null ? geoLocation.getLongitude() : null;
        }

    }

}
