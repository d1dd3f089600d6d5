/*
 * Keeps cookies in an in-memory map of host to cookie name to cookie, mirrored to one
 * SharedPreferences entry per cookie holding that cookie as JSON. The constructor rebuilds the map
 * from those entries and drops the expired or unreadable ones. add and remove write through to
 * preferences, and every public method is synchronized on the store. Expiry is saved as an
 * absolute time and turned back into a Max-Age on load, so time that passed while the app was
 * closed still counts.
 */
package com.solrodor.model.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore that also writes every cookie to SharedPreferences, so a new store (a new
 * RestModel, or the app after a restart) still sends the session cookie. Cookies are kept per
 * host of the URI they came from; session cookies (no Max-Age) are kept as well.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFERENCES = "cookies";
    // preference key: host + SEPARATOR + cookie name
    private static final char SEPARATOR = '|';

    private final SharedPreferences preferences;
    // host -> cookie name -> cookie
    private final Map<String, Map<String, HttpCookie>> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Each preference value is one cookie's JSON as written by add. The host is recovered from
        // the key, not from the JSON.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("httpOnly"));
                // the stored expiry is a time; the cookie counts its Max-Age from now on
                long expiry = json.optLong("expiry", -1);
                // A stored expiry of -1 marks a session cookie, which is loaded without setting
                // Max-Age.
                if (expiry >= 0) {
                    // Integer division truncates. An expiry 90,500 ms ahead gives a Max-Age of 90
                    // s, while one under 1,000 ms ahead gives 0, and that entry is deleted instead
                    // of loaded.
                    long maxAge = (expiry - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0) {
                        preferences.edit().remove(key).apply();
                        continue;
                    }
                    cookie.setMaxAge(maxAge);
                }
                // For the key app.test|sid, the host part is app.test.
                cookiesOf(key.substring(0, key.indexOf(SEPARATOR))).put(cookie.getName(), cookie);
            } catch (JSONException e) {
                Log.e(TAG, "Dropping unreadable cookie " + key, e);
                preferences.edit().remove(key).apply();
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Without a URI, the cookie's Domain attribute serves as the host, so such cookies are
        // filed under a different key than those added with a URI.
        String host = uri != null ? uri.getHost() : cookie.getDomain();
        String key = host + SEPARATOR + cookie.getName();
        // Only exactly 0 deletes the cookie. A negative Max-Age marks a session cookie and is
        // stored below.
        if (cookie.getMaxAge() == 0) {
            // the server deletes the cookie
            cookiesOf(host).remove(cookie.getName());
            preferences.edit().remove(key).apply();
            return;
        }
        // For example, Max-Age 3600 at time T gives an expiry of T + 3,600,000 ms, which the
        // constructor turns back into seconds.
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        cookiesOf(host).put(cookie.getName(), cookie);
        try {
            JSONObject json = new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("httpOnly", cookie.isHttpOnly())
                    .put("expiry", expiry);
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Cookie not saved " + key, e);
        }
    }

    // the cookies stored for the URI's host
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        for (HttpCookie cookie : cookiesOf(uri.getHost()).values()) {
            // Expired cookies are skipped here but stay in the map and in preferences until the
            // next load.
            if (!cookie.hasExpired()) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (Map<String, HttpCookie> hostCookies : cookies.values()) {
            for (HttpCookie cookie : hostCookies.values()) {
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (String host : cookies.keySet()) {
            result.add(URI.create("http://" + host));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = uri != null ? uri.getHost() : cookie.getDomain();
        boolean removed = cookiesOf(host).remove(cookie.getName()) != null;
        // The preference entry is removed even when the map had no such cookie. The return value
        // reflects only the map.
        preferences.edit().remove(host + SEPARATOR + cookie.getName()).apply();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean any = !cookies.isEmpty();
        cookies.clear();
        preferences.edit().clear().apply();
        return any;
    }

    /**
     * Creates and registers an empty per-host map on first use, so callers can put into it
     * directly. A get for an unknown host therefore adds an empty entry.
     */
    private Map<String, HttpCookie> cookiesOf(String host) {
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new HashMap<>();
            cookies.put(host, hostCookies);
        }
        return hostCookies;
    }
}
