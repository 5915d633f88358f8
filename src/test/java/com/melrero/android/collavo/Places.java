package com.melrero.android.collavo;

import android.location.Address;
import android.location.Geocoder;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.melrero.android.collavo.data.MLocationManager;
import com.melrero.android.collavo.net.JSONConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Where the device is, as a test gives it: the host's geocoder knows one place, and the map
 * service's lookups find nothing, without leaving the machine, so the app falls back to the
 * geocoder.
 */
public class Places {

    /** The host's geocoder, answering every lookup with the places a test gives it. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        static List<Address> places;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }
    }

    public static void geocoderKnows(String locality) {
        Address address = new Address(Locale.ENGLISH);
        address.setLocality(locality);
        PlacesGeocoder.places = Collections.singletonList(address);
    }

    /** Map lookups answer "no results"; the location manager starts anew for this test's app. */
    public static void mapsFindNothing() throws Exception {
        RequestQueue queue = new RequestQueue(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) {
                return new NetworkResponse("{\"status\":\"ZERO_RESULTS\",\"results\":[]}".getBytes());
            }
        });
        queue.start();
        set(JSONConnector.class, "mQueue", queue);
        set(MLocationManager.class, "_locationManager", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
