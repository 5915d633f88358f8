/*
 * Keeps one process-wide tracker of the device location and a city name for it. startLocation runs
 * from the constructor: it asks for fine-location permission when that is missing, and otherwise
 * registers network and GPS listeners. Each fix replaces mLocation and triggers getLocationName.
 * getLocationName resolves a locality through a web geocoding request, falls back to the platform
 * Geocoder, and stores the result in mLocationStr. onPause and onResume unregister and re-register
 * the same listeners, and isListening prevents a double registration. The screen context is held
 * weakly and can be swapped with setContext.
 */
package com.melrero.android.collavo.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.net.JSONConnector;
import com.melrero.android.collavo.net.ParseController;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MLocationManager {

    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static MLocationManager _locationManager = null;

    /**
     * Static, so the agreement dialog is offered at most once per process.
     */
    public static boolean locationAgreementShown = false;

    protected LocationManager mLocationManager;
    protected LocationListener mGpsLocationListener;
    protected LocationListener mNetLocationListener = null;
    /**
     * Last fix from either provider; whichever listener reports last overwrites it, so it may come
     * from GPS or from the network.
     */
    protected Location mLocation;
    /**
     * City name for a fix, set asynchronously. It stays null until a lookup succeeds, may lag
     * behind mLocation, and becomes null when the fallback finds nothing.
     */
    protected String mLocationStr;

    PreferenceManager mPrefs;

    /**
     * True while listeners are registered; startLocation and onResume return early when it is set,
     * and onPause clears it.
     */
    boolean isListening = false;

    /**
     * Held weakly so the long-lived singleton does not keep a finished screen alive; get() can
     * return null once that screen is collected.
     */
    WeakReference<Context> mContext;


    /**
     * Starts listening right away, so the context given here must be an Activity whenever
     * permission is still missing, because that path casts it.
     */
    public MLocationManager(Context context) {

        mPrefs = new PreferenceManager(context);
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        mContext = new WeakReference<Context>(context);

        startLocation();
    }

    /**
     * Later calls ignore context. Use setContext to point the singleton at a new screen.
     */
    public static MLocationManager getInstance(Context context) {

        if (_locationManager != null)
            return _locationManager;

        _locationManager = new MLocationManager(context);

        return _locationManager;
    }

    public String getLocationStr() {
        return mLocationStr;
    }

    interface LocationNameListener {

        public void onResult(String locationName);
    }


    /**
     * Returns null at once when offline or when there is no fix. Otherwise it sends a request
     * tagged LOCATION, the tag onPause cancels, and the answer arrives later from the response or
     * error callback.
     */
    protected static void getLocationName(final Context context, final Location location, final LocationNameListener listener) {

        if (!ParseController.isOnline(context) || location == null) {
            listener.onResult(null);
            return;
        }

        // Locale.ENGLISH keeps a dot as the decimal point in the coordinates, even under default
        // locales that use a comma.
        final String mUrl = String.format(Locale.ENGLISH, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=en",
                location.getLatitude(), location.getLongitude());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                mUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A missing status reads as ERR and takes the Geocoder fallback, like any status
                // other than OK.
                String resultStr = response.optString("status", "ERR");

                if (resultStr != null && resultStr.equals("OK")) {

                    String city;

                    try {

                        JSONArray resultArray = response.getJSONArray("results");

                        // Scans the results in order and, inside each, its address components; the
                        // first component whose types include locality and whose short_name is
                        // non-empty wins. If an OK response holds no such component, the listener
                        // is not called and mLocationStr keeps its previous value.
                        for (int i = 0; i < resultArray.length(); i++) {

                            JSONObject mObj = resultArray.getJSONObject(i);

                            JSONArray addr = mObj.getJSONArray("address_components");

                            for (int j = 0; j < addr.length(); j++) {
                                JSONObject component = addr.getJSONObject(j);

                                JSONArray tps = component.getJSONArray("types");

                                boolean isCity = false;
                                for (int k = 0; k < tps.length(); k++) {

                                    String tp = tps.getString(k);
                                    if (tp.equals("locality")) {
                                        isCity = true;
                                        break;
                                    }
                                }

                                if (isCity) {
                                    city = component.getString("short_name");

                                    if (!TextUtils.isEmpty(city)) {
                                        listener.onResult(city);
                                        return;
                                    }
                                }

                            }


                        }


                    } catch (Exception e) {
                        e.printStackTrace();

                        // A missing results, address_components or types field throws a
                        // JSONException, which lands here and falls back to the Geocoder.
                        listener.onResult(getGeocoderLocationName(context, location));
                    }

                } else {
                    listener.onResult(getGeocoderLocationName(context, location));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //error
                listener.onResult(getGeocoderLocationName(context, location));
            }
        }
        );

        JSONConnector.addRequest(context, jsonObjectRequest, "LOCATION");

    }

    /**
     * Looks the name up synchronously through the platform Geocoder in English and takes the
     * locality of the single best match. Returns null if no Geocoder exists, the device is
     * offline, there is no fix, nothing matches or the call throws.
     */
    protected static String getGeocoderLocationName(Context context, Location location) {

        String realResult = null;

        if (!Geocoder.isPresent())
            return null;

        if (!ParseController.isOnline(context))
            return null;

        if (location == null)
            return realResult;

        Geocoder geoCoder = new Geocoder(context, Locale.ENGLISH);

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        List<Address> matches;
        try {
            matches = geoCoder.getFromLocation(latitude, longitude, 1);
            if (matches.size() > 0) {
                Address bestMatch = (matches.isEmpty() ? null : matches.get(0));
                realResult = bestMatch.getLocality();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realResult;
    }

    /**
     * Without permission it only asks for it and returns with isListening still false, so a later
     * call after the grant starts listening. When a rationale is due, the request waits until the
     * user presses OK in the dialog.
     */
    public void startLocation() {

        if (isListening)
            return;

        if (ContextCompat.checkSelfPermission(mContext.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext.get(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(mContext.get())
                        .setMessage(R.string.location_permission)
                        .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions((Activity) mContext.get(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ActivityCode.PERMISSION_LOCATION_REQUEST);
                            }
                        })
                        .create()
                        .show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions((Activity) mContext.get(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        ActivityCode.PERMISSION_LOCATION_REQUEST);
            }

        } else {

            // When agreement is withheld, nothing is registered and isListening stays false.
            if (!checkLocationAgreement())
                return;

            // The network and GPS listeners behave the same way: each stores the fix and resolves
            // its name into mLocationStr.
            mNetLocationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location loc) {

                    mLocation = loc;

                    getLocationName(mContext.get(), mLocation, new LocationNameListener() {
                        @Override
                        public void onResult(String locationName) {
                            mLocationStr = locationName;
                        }
                    });

                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            mGpsLocationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location loc) {

                    mLocation = loc;

                    getLocationName(mContext.get(), mLocation, new LocationNameListener() {
                        @Override
                        public void onResult(String locationName) {
                            mLocationStr = locationName;
                        }
                    });

                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Registers only the providers the device has: network updates every 10 s or 100 m,
            // GPS updates every 8 s or 80 m.
            if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {

                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100, mNetLocationListener);
            }

            if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        8000, 80, mGpsLocationListener);
            }

            // Seeds mLocation from the last GPS fix, else from the last network fix. Only the
            // network fallback starts a name lookup, so with a cached GPS fix mLocationStr waits
            // for the first update.
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (mLocation == null) {

                if (mContext.get() != null) {

                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    getLocationName(mContext.get(), mLocation, new LocationNameListener() {
                        @Override
                        public void onResult(String locationName) {
                            mLocationStr = locationName;
                        }
                    });

                }
            }

            isListening = true;

        }
    }

    /**
     * Unregisters both listeners and cancels pending name lookups tagged LOCATION; does nothing
     * when permission is missing or nothing is registered.
     */
    public void onPause() {

        if (ContextCompat.checkSelfPermission(mContext.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (isListening) {
            mLocationManager.removeUpdates(mGpsLocationListener);
            mLocationManager.removeUpdates(mNetLocationListener);
            isListening = false;

            JSONConnector.cancelAllRequests(mContext.get(), "LOCATION");
        }

    }

    /**
     * Points dialogs, permission requests and lookups at a new screen without creating another
     * instance.
     */
    public void setContext(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    /**
     * Re-registers only after startLocation has created both listeners. Unlike startLocation, it
     * checks that each provider is enabled rather than present, and it refreshes the name for the
     * newest known fix.
     */
    public void onResume() {

        if (ContextCompat.checkSelfPermission(mContext.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (isListening || mNetLocationListener == null || mGpsLocationListener == null)
            return;

        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    10000, 100, mNetLocationListener);

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    8000, 80, mGpsLocationListener);

            mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Tries the network fix only while mLocation is still null, so a fix kept from before the
        // pause wins when GPS is disabled.
        if (mLocation == null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (mLocation != null && mContext.get() != null) {
            getLocationName(mContext.get(), mLocation, new LocationNameListener() {
                @Override
                public void onResult(String locationName) {
                    mLocationStr = locationName;
                }
            });

        }

        // Set even when neither provider is enabled, so later onResume calls do nothing until
        // onPause clears it.
        isListening = true;
    }

    /**
     * True when either provider is switched on, whether or not permission has been granted.
     */
    public boolean checkLocation() {

        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }

    public Location getLocation() {
        return mLocation;
    }


    /**
     * Outside a Korean locale, location use is allowed at once. Otherwise a stored agreement
     * allows it, while a stored rejection, a context that is not an Activity or is finishing, or a
     * dialog already shown refuses it. Showing the dialog also refuses for now; its Yes button
     * saves the agreement and calls startLocation again.
     */
    protected boolean checkLocationAgreement() {
        if (!Locale.getDefault().getCountry().equalsIgnoreCase(Locale.KOREA.getCountry()))
            return true;

        if (isLocationAgreed())
            return true;

        if (mPrefs.isLocationRejected())
            return false;

        if (!Activity.class.isInstance(mContext.get()))
            return false;

        if (((Activity) mContext.get()).isFinishing())
            return false;


        if (locationAgreementShown)
            return false;

        locationAgreementShown = true;

        new AlertDialog.Builder(mContext.get())
                .setMessage(R.string.location_agree_msg)
                .setPositiveButton(R.string.base_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.setLocationAgreed();
                        startLocation();
                    }
                })
                .setNegativeButton(R.string.base_no, null)
                .create()
                .show();

        return false;
    }

    public boolean isLocationAgreed() {
        return true;
    }
}
