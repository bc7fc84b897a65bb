// Stand-in for Google Play services places: a place the host builds and hands to PlaceDetectionApi.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class SimplePlace implements Place {
    private final String id;
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;
    private final List<Integer> placeTypes;

    public SimplePlace(String id, CharSequence name, CharSequence address, LatLng latLng, List<Integer> placeTypes) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.placeTypes = placeTypes;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public CharSequence getAddress() {
        return address;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }
}
