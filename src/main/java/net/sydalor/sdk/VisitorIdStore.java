/*
 * Persists a visitor ID through ViewUtils string storage as JSON holding the id and an expiry time
 * in epoch milliseconds, and reads it back only while that time has not passed.
 */
package net.sydalor.sdk;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class VisitorIdStore {

    static String getVisitorId() {
        return loadValue("Nativo_VisitorId");
    }

    private static String loadValue(String key) {
        try {
            String value = ViewUtils.getString(key);
            JSONObject jsonObject = new JSONObject(value);
            String id = jsonObject.getString("id");
            Date expiration = new Date(jsonObject.getLong("expiration"));
            Date currentDate = new Date();
            // Only a time strictly after expiry counts as expired, so a read at the exact expiry
            // millisecond still returns the id; unparseable JSON or missing fields also give null.
            if (currentDate.compareTo(expiration) > 0) {
                SdkManager.log("The " + key + " has expired!");
                return null;
            }
            return id;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    static void setVisitorId(String id) {
        final String VISITOR_ID_STORE_KEY = "Nativo_VisitorId";
        // 1051897 minutes is about 730.5 days, roughly two years, and fits the int cast below.
        final long COOKIE_DURATION = 1051897; // minutes
        storeWithExpiry(VISITOR_ID_STORE_KEY, COOKIE_DURATION, id);
    }

    private static void storeWithExpiry(String key, long minDuration, String id) {
        Calendar calender = Calendar.getInstance();
        calender.add(Calendar.MINUTE, (int) minDuration);
        Date expiry = calender.getTime();

        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("expiration", expiry.getTime());
            ViewUtils.putString(key, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
