package io.ralvovik.sdk.data.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * This class represents a geo-location
 *
 */

public class GeoLocation {

    private final static String LOCATION_PROVIDER_NAME = "ralvovik";

    @JsonIgnore
    private final Location location;

    private GeoLocation(Location location) {
        this.location = location;
    }

    public Double getLatitude() {
        return location != null ? location.getLatitude() : null;
    }

    public Double getLongitude() {
        return location != null ? location.getLongitude() : null;
    }

    /**
     * Equality looks only at latitude and longitude, not at the provider or other Location fields.
     * Without a location both are null, so such a GeoLocation equals only another one without.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof GeoLocation)) return false;

        GeoLocation that = (GeoLocation) object;

        if(this.getLatitude() != null ? !this.getLatitude().equals(that.getLatitude()) : that.getLatitude() != null) {
            return false;
        }
        if(this.getLongitude() != null ? !this.getLongitude().equals(that.getLongitude()) : that.getLongitude() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0.0, -0.0 and a missing coordinate all hash to 0. Each coordinate is folded like a Double
        // hash, and the two are combined with a multiplier of 31.
        long temp = (this.getLatitude() != null && this.getLatitude().doubleValue() != 0.0d) ? Double.doubleToLongBits(this.getLatitude()) : 0L;
        int val = (int)(temp ^ temp >>> 32);
        temp = (this.getLongitude() != null && this.getLongitude().doubleValue() != 0.0d) ? Double.doubleToLongBits(this.getLongitude()) : 0L;
        val = 31 * val + (int)(temp ^ temp >>> 32);
        return val;
    }

    /**
     * Both arguments are unboxed, so null throws. The provider name marks locations built from raw
     * coordinates.
     */
    public static GeoLocation newInstance(Double latitude, Double longitude) {
        Location location = new Location(LOCATION_PROVIDER_NAME);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return new GeoLocation(location);
    }

    public static GeoLocation newInstance(Location location) {
        return new GeoLocation(location);
    }

}
