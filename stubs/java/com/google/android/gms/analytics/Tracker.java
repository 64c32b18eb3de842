// Stand-in for Google Play services' analytics Tracker: send() records each hit (with the current
// screen name as "&cd", like the real one) in a list that tests read through getSentHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> _hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String _screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        _screenName = screenName;
    }

    public void setSampleRate(double sampleRate) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (_screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", _screenName);
        }
        _hits.add(hit);
    }

    /** Stand-in only: the hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (_hits) {
            return new ArrayList<>(_hits);
        }
    }
}
