/*
 * Shows up to ten place clusters as red count markers on an embedded map and moves the camera to
 * frame them. Data comes from a Firebase listener that fills placeStats, and the map arrives
 * through getMapAsync and onMapReady. Both paths call animateGadget, which draws only once both
 * are present, so whichever arrives second triggers the first render. animateGadget picks the list
 * for the chosen time period, redraws the markers and passes the collected bounds to
 * animateMapViewportToPlaces, which clamps the span and animates the camera from the view's
 * message queue. The fragment forwards its lifecycle calls to the MapView, which needs them to
 * work.
 */
package io.ralvovik.sdk.dashboard.gadgets.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.ui.IconGenerator;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.dashboard.KGadgetDataTimePeriod;
import io.ralvovik.sdk.dashboard.model.PlaceStats;

import java.util.List;

public class PlacesMapGadget extends DashboardGadget implements OnMapReadyCallback {

    /* How many pixels away, top, left, right, bottom from the markers will the map be zoomed to ? */
    private static final int PADDING_PIXELS_ZOOMED_MAP_VIEWPORT = 80;

    /* What are the threshold values for zooming to map to our display area ? */
    private static final double MAX_MAP_VIEWPORT_LONGITUDE_DIFF = 100.0; // 100 degrees diff in longitude
    /**
     * A narrower east-west span is widened eastward from the west edge; only spans that do not
     * cross the antimeridian get this minimum.
     */
    private static final double MIN_MAP_VIEWPORT_LONGITUDE_DIFF = 0.01; // 0.01 degrees diff in longitude

    /**
     * There is no latitude maximum; only a span narrower than this is widened, northward from the
     * south edge.
     */
    private static final double MIN_MAP_VIEWPORT_LATITUDE_DIFF = 0.01; // 0.01 degrees diff in latitude


    /**
     * Used both to measure the span of bounds that cross the antimeridian and to wrap an east edge
     * that goes past it.
     */
    private static final double MAX_ABSOLUTE_LONGITUDE = 180.0;

    /**
     * Markers beyond this count are not drawn and their positions do not enter the camera bounds;
     * skipped null entries do not count toward it.
     */
    private static final int MAX_PLACE_ICONS_MAP = 10;

    private MapView mapView;

    /**
     * The time period and database node go into the fragment arguments built by the parent's
     * createBundle, which the system keeps when it re-creates the fragment.
     */
    public static PlacesMapGadget newInstance(KGadgetDataTimePeriod selectedTimePeriod, String dbNodeName) {
        PlacesMapGadget placesMapGadget = new PlacesMapGadget();
        placesMapGadget.setArguments(createBundle(selectedTimePeriod, dbNodeName));
        return placesMapGadget;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.top_places_maps_gadget, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getMapAsync later calls onMapReady on this fragment, and googleMap stays null until
        // then, so nothing is drawn before that.
        mapView = (MapView) view.findViewById(R.id.map);
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    /**
     * MapView needs each host lifecycle call forwarded to it; resume is forwarded after the
     * parent's onResume and pause before the parent's onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // mapView is set only in onViewCreated, so it is null here if the view was never created.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // If placeStats has already arrived this renders it; otherwise animateGadget returns early
        // and the data listener renders later.
        this.googleMap = googleMap;
        animateGadget(selectedTimePeriod);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private PlaceStats placeStats;
    private GoogleMap googleMap;

    @Override
    protected ValueEventListener createRemoteUpdateListener() {
        // Each snapshot replaces placeStats wholesale; one that maps to null sets placeStats to
        // null and skips the redraw, leaving any earlier markers on the map.
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // On any place stats update, this will be triggered
                PlacesMapGadget.this.placeStats = dataSnapshot.getValue(PlaceStats.class);
                if (PlacesMapGadget.this.placeStats != null) {
                    PlacesMapGadget.this.animateGadget(selectedTimePeriod);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read only logs; placeStats and the map are left unchanged.
                Log.i("Firebase onCancelled", "Failed to read value.", error.toException());
            }
        };
    }

    @Override
    public void animateGadget(KGadgetDataTimePeriod timePeriod) {
        // The period is stored before the early returns, so a later call from onMapReady or the
        // listener renders the period last asked for.
        selectedTimePeriod = timePeriod;

        if (placeStats == null) {
            return; // Not even down loaded from the server yet
        }
        List<PlaceStats.PlaceStatElement> placeStatElementList = extractPlacesByTime(placeStats, selectedTimePeriod);
        if (googleMap != null) {
            int count = 0;
            // Old markers are cleared first, so an empty or missing list leaves a blank map
            // without moving the camera.
            googleMap.clear();
            if (placeStatElementList == null || placeStatElementList.size() < 1) {
                return; // we are done
            }
            LatLngBounds.Builder currentViewPortBuilder = new LatLngBounds.Builder();
            for (PlaceStats.PlaceStatElement placeStatElement : placeStatElementList) {
                if (placeStatElement == null || placeStatElement.region_centroid == null) {
                    continue;
                }
                LatLng currentPosition = new LatLng(placeStatElement.region_centroid.latitude, placeStatElement.region_centroid.longitude);
                currentViewPortBuilder.include(currentPosition);

                // Each marker gets a red bubble bitmap with its count as text, so a count of 42
                // shows "42".
                IconGenerator iconFactory = new IconGenerator(getContext());
                iconFactory.setStyle(IconGenerator.STYLE_RED);
                Bitmap ib = iconFactory.makeIcon(String.valueOf(placeStatElement.count));

                googleMap.addMarker(new MarkerOptions()
                        .position(currentPosition)
                        .icon(BitmapDescriptorFactory.fromBitmap(ib)));

                // count rises only for drawn markers; with 15 valid entries, drawing stops after
                // the tenth.
                if (++count == MAX_PLACE_ICONS_MAP) {
                    /* Max count reached, we are done */
                    break;
                }
            }
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // which happens if every entry was null or had no centroid.
            if (count > 0) {
                final LatLngBounds currentViewPort = currentViewPortBuilder.build();
                animateMapViewportToPlaces(currentViewPort);
            }
        }
    }

    private void animateMapViewportToPlaces(final LatLngBounds currentViewPort) {
        if (mapView != null) {
            // The camera move runs later from the view's message queue and reads the measured
            // width and height at that time for newLatLngBounds.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        double newMapViewPortWestLongitude = currentViewPort.southwest.longitude;

                        // Fix the east longitude coordinate first
                        double newMapViewPortEastLongitude = currentViewPort.northeast.longitude;
                        // Non-crossing case: west -10 and east 120 span 130 degrees, over 100, so
                        // east becomes 90; a single marker at longitude 5 gives west = east = 5,
                        // under 0.01, so east becomes 5.01.
                        if (currentViewPort.southwest.longitude <= currentViewPort.northeast.longitude) {
                            // Scenario 1:
                            //      *   -----------------------------------------------
                            //          |          |              |              |    *
                            //      West L     MaX Long     Zero Long       East L
                            //          <------------------------------------------>
                            if ((newMapViewPortEastLongitude - newMapViewPortWestLongitude) > MAX_MAP_VIEWPORT_LONGITUDE_DIFF) {
                                newMapViewPortEastLongitude = newMapViewPortWestLongitude + MAX_MAP_VIEWPORT_LONGITUDE_DIFF;
                            } else if ((newMapViewPortEastLongitude - newMapViewPortWestLongitude) < MIN_MAP_VIEWPORT_LONGITUDE_DIFF) {
                                newMapViewPortEastLongitude = newMapViewPortWestLongitude + MIN_MAP_VIEWPORT_LONGITUDE_DIFF;
                            }
                        } else {
                            // Scenario 2:
                            //      *   -----------------------------------------------
                            //          |          |              |              |    *
                            //      Min Long   West Long      Max Long        East Long
                            //          <------------------------------------------>
                            // The viewport crosses the antimeridian
                            if ((MAX_ABSOLUTE_LONGITUDE - Math.abs(newMapViewPortEastLongitude)
                                    + MAX_ABSOLUTE_LONGITUDE - Math.abs(newMapViewPortWestLongitude)) > MAX_MAP_VIEWPORT_LONGITUDE_DIFF) {
                                // The crossing span adds each edge's distance to the antimeridian:
                                // west 100 and east -100 give (180-100)+(180-100)=160, over 100,
                                // so east becomes 200, which the next step wraps to -160; west 170
                                // and east -170 give 20 and stay as they are.
                                newMapViewPortEastLongitude = newMapViewPortWestLongitude + MAX_MAP_VIEWPORT_LONGITUDE_DIFF;
                                if (newMapViewPortEastLongitude > MAX_ABSOLUTE_LONGITUDE) {
                                    // Just make the longitude point to the negative axis
                                    newMapViewPortEastLongitude = -MAX_ABSOLUTE_LONGITUDE + (newMapViewPortEastLongitude - MAX_ABSOLUTE_LONGITUDE);
                                }
                            }
                        }

                        // And now fix the north latitude coordinate
                        double newMapViewPortNorthLatitude = currentViewPort.northeast.latitude;
                        // Only a narrow span is widened: a single marker at latitude 40 gives
                        // north 40.01, while taller spans are kept.
                        if (newMapViewPortNorthLatitude - currentViewPort.southwest.latitude < MIN_MAP_VIEWPORT_LATITUDE_DIFF) {
                            newMapViewPortNorthLatitude = currentViewPort.southwest.latitude + MIN_MAP_VIEWPORT_LATITUDE_DIFF;
                        }

                        LatLng northeast = new LatLng(newMapViewPortNorthLatitude, newMapViewPortEastLongitude);

                        // The new box keeps the original southwest corner and moves only the
                        // northeast one.
                        LatLngBounds newViewPort = LatLngBounds.builder()
                                .include(currentViewPort.southwest)
                                .include(northeast).build();

                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(newViewPort, mapView.getMeasuredWidth(),
                                mapView.getMeasuredHeight(),
                                PADDING_PIXELS_ZOOMED_MAP_VIEWPORT);

                        googleMap.animateCamera(cu);
                    } catch (IllegalStateException ise) {
                        // An IllegalStateException from building the bounds or the camera update
                        // is logged, and the camera stays where it was.
                        Log.i("RALVOVIK-MAP-Excep", ise.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns null for any period the switch does not handle, and also when the matching list is
     * absent from the snapshot; animateGadget treats both as nothing to draw.
     */
    private static List<PlaceStats.PlaceStatElement> extractPlacesByTime(PlaceStats placeStats, KGadgetDataTimePeriod timePeriod) {
        List<PlaceStats.PlaceStatElement> placeStatElementList = null;
        switch (timePeriod) {
            case TODAY:
                placeStatElementList = placeStats.today;
                break;

            case LAST_24_HOURS:
                placeStatElementList = placeStats.last24h;
                break;

            case LAST_30_DAYS:
                placeStatElementList = placeStats.last30d;
                break;

            case LAST_12_MONTHS:
                placeStatElementList = placeStats.last12m;
                break;
        }
        return placeStatElementList;
    }
}
