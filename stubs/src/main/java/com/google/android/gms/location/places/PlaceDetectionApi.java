// Stand-in for Google Play services places: detects only the place the host set with setCurrentPlace.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class PlaceDetectionApi {
    private volatile PlaceLikelihood current;

    PlaceDetectionApi() {
    }

    public void setCurrentPlace(final Place place, final float likelihood) {
        current = place == null ? null : new PlaceLikelihood() {
            @Override
            public PlaceLikelihood freeze() {
                return this;
            }

            @Override
            public float getLikelihood() {
                return likelihood;
            }

            @Override
            public Place getPlace() {
                return place;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        };
    }

    /**
     * Ignores the client and the filter and yields only the place set by setCurrentPlace, unlike
     * Play services, which detects places around the device.
     */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        PlaceLikelihood place = current;
        List<PlaceLikelihood> likelihoods = place == null ? Collections.<PlaceLikelihood>emptyList()
                : Collections.singletonList(place);
        return new PendingResult<>(new PlaceLikelihoodBuffer(likelihoods));
    }
}
