/*
 * Stand-in for Places (a server that can't be had here): a Robolectric shadow of Places (registered in
 * robolectric.properties) whose createClient hands out a PlacesClient made with java.lang.reflect.Proxy.
 * It answers findAutocompletePredictions and fetchPlace from a small list of places: the query is
 * matched against their names and addresses, and a place is fetched by its id.
 */
package standin;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Places.class)
public class ShadowPlaces {
    // id, name, address, and the location (null: a place without location details)
    private static final Object[][] PLACES = {
            {"eiffel", "Eiffel Tower", "Av. Gustave Eiffel, 75007 Paris, France", new LatLng(48.8584, 2.2945)},
            {"colosseum", "Colosseum", "Piazza del Colosseo, 1, 00184 Roma RM, Italy", new LatLng(41.8902, 12.4922)},
            {"opera", "Sydney Opera House", "Bennelong Point, Sydney NSW 2000, Australia", new LatLng(-33.8568, 151.2153)},
            {"market", "Old Harbour Market", "Harbour Street, Portmore", null},
    };
    private static boolean initialized;

    @Implementation
    protected static void initializeWithNewPlacesApiEnabled(Context context, String apiKey) {
        initialized = apiKey != null && !apiKey.isEmpty();
    }

    @Implementation
    protected static boolean isInitialized() {
        return initialized;
    }

    @Implementation
    protected static PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
        return ShadowMapView.proxy(PlacesClient.class, (p, m, a) -> {
            switch (m.getName()) {
                case "findAutocompletePredictions":
                    // Only the query is read: the request's location bias or restriction,
                    // countries, type filter and session token are ignored. The task is already
                    // complete when returned, whereas the real client sends all of these to the
                    // server and completes later.
                    return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(
                            predictions(((FindAutocompletePredictionsRequest) a[0]).getQuery())));
                case "fetchPlace":
                    return fetch(((FetchPlaceRequest) a[0]).getPlaceId());
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                case "toString":
                    return "places stand-in";
                default:
                    throw new UnsupportedOperationException("places stand-in: " + m.getName());
            }
        });
    }

    private static List<AutocompletePrediction> predictions(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> found = new ArrayList<>();
        for (Object[] place : PLACES) {
            String name = (String) place[1], address = (String) place[2];
            if (!q.isEmpty() && (name.toLowerCase(Locale.ROOT).contains(q) || address.toLowerCase(Locale.ROOT).contains(q))) {
                found.add(AutocompletePrediction.builder((String) place[0])
                        .setPrimaryText(name).setSecondaryText(address).setFullText(name + ", " + address).build());
            }
        }
        return found;
    }

    private static Object fetch(String id) {
        for (Object[] place : PLACES) {
            if (place[0].equals(id)) {
                // The place always carries id, name, address and location, whatever fields the
                // request names, whereas the real client fills only the requested fields.
                return Tasks.forResult(FetchPlaceResponse.newInstance(Place.builder().setId(id)
                        .setDisplayName((String) place[1]).setFormattedAddress((String) place[2])
                        .setLocation((LatLng) place[3]).build()));
            }
        }
        return Tasks.forException(new IllegalArgumentException("No place with id " + id));
    }

    @Resetter
    public static void reset() {
        initialized = false;
    }
}
