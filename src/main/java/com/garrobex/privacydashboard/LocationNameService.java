/*
 * Turns a Location passed in an intent extra into a readable "place, region, country" string and
 * broadcasts it. onHandleIntent runs on the IntentService worker thread. It uses the platform
 * Geocoder when one is present, and otherwise fetchAddresses, which queries a web geocoding
 * service and builds Address objects from its JSON. The text, the location's toString as a
 * matching key, and a result code go out through broadcastAddress. lastResult is an instance field
 * shared by successive intents.
 */
package com.garrobex.privacydashboard;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that performs geocoding off the main thread.
 */
public class LocationNameService extends IntentService {

    private static final String TAG = LocationNameService.class.getSimpleName();

    /**
     * RESULT_CANCELED means no address was found and RESULT_OK means addresses came back. The
     * value is kept across intents handled by this instance.
     */
    private int lastResult;

    public LocationNameService() {
        // Use the TAG to name the worker thread.
        super(TAG);
        // Starts as "no address" until an intent is handled.
        lastResult = Activity.RESULT_CANCELED;
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void broadcastAddress(String address, String location, int resultCode) {
        Intent addressIntent = new Intent("com.garrobex.privacydashboard.ACTION_LOCATION_ADDRESS");
        // The "location" extra carries the address text and "locationHashKey" carries the location
        // key, matching the names receivers read.
        addressIntent.putExtra("location", address);
        addressIntent.putExtra("locationHashKey", location);
        addressIntent.putExtra("result", resultCode);
        // Only receivers holding the named permission get the broadcast.
        sendBroadcast(addressIntent, "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
    }

    /**
     * Issues a GET with 5 s connect and 10 s read timeouts and builds at most maxResults
     * addresses. It returns an empty list when the response status is not OK. It returns null if
     * an exception is thrown before the list exists, and a partly filled list if one is thrown
     * while entries are being added. Every exception is logged, not rethrown.
     */
    public List<Address> fetchAddresses(double lat, double lon, int maxResults) {
        // Building the url to the web service
        String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=false&language=" + Locale.getDefault().getLanguage(), lat, lon);

        List<Address> addressList = null;
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setReadTimeout(10000);
            httpUrlConnection.setDoInput(true);

            String data = null;
            // Any non-200 response leaves data null.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpUrlConnection.getInputStream();

                StringBuilder stringBuilder = new StringBuilder();

                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Rejoins the body line by line with newline separators before parsing.
                        stringBuilder.append(line).append("\n");
                    }
                }
                if (stringBuilder.length() != 0) {
                    data = stringBuilder.toString();
                }
            }

            JSONObject jsonObject = new JSONObject(data);
            // Creating an empty array to store the result
            addressList = new ArrayList<>();
            if (!"OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                return addressList;
            }
            // Creating the JSONArray from the results
            JSONArray jsonArray = jsonObject.getJSONArray("results");

            if (jsonArray.length() > 0) {
                // Caps the output at maxResults even if the service returns more entries.
                for (int i = 0; i < jsonArray.length() && i < maxResults; i++) {
                    JSONObject jsonAddress = jsonArray.getJSONObject(i);

                    Address address = new Address(Locale.getDefault());

                    JSONArray components = jsonAddress.getJSONArray("address_components");
                    String street = "", streetNumber = "", locality = "", subAdminArea = "", adminArea = "", countryName = "";

                    for (int j = 0; j < components.length(); j++) {
                        JSONObject component = components.getJSONObject(j);

                        JSONArray types = component.getJSONArray("types");
                        // A component may carry several types; when several components share a
                        // type, the last one read wins.
                        for (int k = 0; k < types.length(); k++) {
                            String type = types.getString(k);
                            if (type.equals("locality")) {
                                locality = component.getString("long_name");
                            } else if (type.equals("street_number")) {
                                streetNumber = component.getString("long_name");
                            } else if (type.equals("route")) {
                                street = component.getString("long_name");
                            } else if (type.equals("country")) {
                                countryName = component.getString("long_name");
                            } else if (type.equals("administrative_area_level_1")) {
                                adminArea = component.getString("long_name");
                            } else if (type.equals("administrative_area_level_2")) {
                                subAdminArea = component.getString("long_name");
                            }
                        }
                    }
                    address.setAddressLine(0, street);
                    address.setAddressLine(1, street + " " + streetNumber);
                    address.setCountryName(countryName);
                    // Falls back to the second-level administrative area when no locality was
                    // reported.
                    if (locality != null && !locality.isEmpty()) {
                        address.setLocality(locality);
                    } else {
                        address.setLocality(subAdminArea);
                    }
                    address.setAdminArea(adminArea);
                    // Coordinates come from the entry's geometry.location object, not from the
                    // request.
                    address.setLatitude(jsonAddress.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                    address.setLongitude(jsonAddress.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                    address.setAddressLine(2, jsonAddress.getString("formatted_address"));

                    addressList.add(address);
                }
            }

        } catch (IOException | JSONException e) {
            DtekUtils.logError(TAG, "Exception: ", e);
        } catch (Exception e) {
            DtekUtils.logError(TAG, "Exception: ", e);
        }

        return addressList;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the location passed to this service through an extra.
        Location location = null;
        // A missing intent, extras or location ends handling without any broadcast.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null)
                location = extras.getParcelable("location");
        }

        if (location == null) {
            return;
        }

        // The location's string form is sent back as a key so receivers can match the reply to
        // their request.
        String locationKey = location.toString();
        DtekUtils.logDebug(TAG, "GetAddressTask: geocoder present:" + Geocoder.isPresent() + ", location: " + locationKey, Log.VERBOSE);
        List<Address> addresses = null;
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                // Asks for 3 results, the same cap used for the web fallback.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 3);
            } catch (IOException e) {
                DtekUtils.logError(TAG, "Exception: ", e);
            } catch (IllegalArgumentException e) {
                // Either failure leaves addresses null, which is reported as RESULT_CANCELED
                // below.
                DtekUtils.logDebug(TAG, "Incorrect latitude/longitude value", Log.DEBUG);
            }
        } else {
            // Geocoder is not present -> using the web geocoding service as replacement
            addresses = fetchAddresses(location.getLatitude(), location.getLongitude(), 3);
        }

        // Handle case where no address was found.
        String address = null;
        // An empty or null list sends RESULT_CANCELED with a null address.
        if (addresses == null || addresses.size() < 1) {
            lastResult = Activity.RESULT_CANCELED;
        } else {
            // Try to build comprehensive location; the last usable address wins
            for (Address otherAddress : addresses) {
                // Entries without a country name are skipped.
                if (otherAddress.getCountryName() == null || otherAddress.getCountryName().isEmpty()) {
                    continue;
                }
                // The locality is preferred as the place, then the first address line; the web
                // fallback fills that line with the street name.
                String place = otherAddress.getLocality();
                if (place == null || place.isEmpty()) {
                    if (otherAddress.getMaxAddressLineIndex() >= 0) {
                        place = otherAddress.getAddressLine(0);
                    } else {
                        place = "";
                    }
                }
                if (place == null || place.isEmpty()) {
                    continue;
                }
                // Have the place - get the region
                String region = otherAddress.getAdminArea();
                // When there is no administrative area, the region repeats the locality, so
                // "Springfield" with no admin area yields "Springfield, Springfield, country" in
                // the resource's order.
                if (region == null || region.isEmpty()) {
                    region = otherAddress.getLocality();
                }
                // And finally compose the complete address
                address = getString(R.string.usage_tracker_location_address_format, place, region, otherAddress.getCountryName());
            }
            // RESULT_OK is sent whenever any address came back, even if every entry was skipped
            // and address is still null.
            lastResult = Activity.RESULT_OK;
        }

        // Sent in every case that reached this point, including failures, so receivers always get
        // a reply.
        broadcastAddress(address, locationKey, lastResult);
    }
}
