// Stand-in for Google Play services places: narrows place detection (no criteria are used).
package com.google.android.gms.location.places;

public class PlaceFilter {
}
