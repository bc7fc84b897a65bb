// Stand-in for Google Play services maps: keeps markers and the last camera update without drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate cameraUpdate;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Only stores the update, with no animation or callback, unlike Play services.
     */
    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public CameraUpdate getLastCameraUpdate() {
        return cameraUpdate;
    }
}
