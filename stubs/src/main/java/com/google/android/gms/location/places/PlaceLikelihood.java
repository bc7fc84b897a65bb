// Stand-in for Google Play services places: a place and how likely the device is there.
package com.google.android.gms.location.places;

public interface PlaceLikelihood {
    PlaceLikelihood freeze();

    float getLikelihood();

    Place getPlace();

    boolean isDataValid();
}
