// Stand-in for the Facebook SDK 3.x Request (the SDK is served, but it is a client of Facebook's
// sign-in service, which this project replaces by stand-ins). The "me" request answers, later on the
// main looper, with the phone's one account, read from the facebook.* keys of account.properties on
// the class path; an empty value is a missing field.
// Tests can leave fields out with setMissingFields, e.g. an account that gives no e-mail.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final String[] FIELDS = {"id", "name", "first_name", "last_name", "email", "gender"};

    private static final Set<String> _missing = new HashSet<>();

    private final Session _session;
    private final GraphUserCallback _callback;

    private Request(Session session, GraphUserCallback callback) {
        _session = session;
        _callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    /** Stand-in only (tests): the account gives none of these fields; no arguments restores it. */
    public static void setMissingFields(String... fields) {
        _missing.clear();
        _missing.addAll(Arrays.asList(fields));
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A session that is not open gets an error response, without a user.
                GraphUser user = _session != null && _session.isOpened() ? new MapGraphUser(readAccount()) : null;
                if (_callback != null) {
                    _callback.onCompleted(user, new Response());
                }
            }
        });
    }

    private static Map<String, Object> readAccount() {
        Properties properties = new Properties();
        try (InputStream in = Request.class.getClassLoader().getResourceAsStream("account.properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> map = new HashMap<>();
        for (String field : FIELDS) {
            String value = properties.getProperty("facebook." + field, "");
            if (!value.isEmpty() && !_missing.contains(field)) {
                map.put(field, value);
            }
        }
        return map;
    }

    private static class MapGraphUser implements GraphUser {
        private final Map<String, Object> _map;

        MapGraphUser(Map<String, Object> map) {
            _map = map;
        }

        public String getId() {
            return (String) _map.get("id");
        }

        public String getName() {
            return (String) _map.get("name");
        }

        public String getFirstName() {
            return (String) _map.get("first_name");
        }

        public String getLastName() {
            return (String) _map.get("last_name");
        }

        public Map<String, Object> asMap() {
            return _map;
        }
    }
}
