// Stand-in for Google Play services places: the detected places, likeliest first.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class PlaceLikelihoodBuffer implements Result {
    private List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBuffer(List<PlaceLikelihood> likelihoods) {
        this.likelihoods = likelihoods;
    }

    @Override
    public Status getStatus() {
        // Always a success here, unlike Play services, which can report a failed detection.
        return new Status(0, null);
    }

    public int getCount() {
        return likelihoods.size();
    }

    public PlaceLikelihood get(int position) {
        return likelihoods.get(position);
    }

    public void release() {
        likelihoods = Collections.emptyList();
    }
}
