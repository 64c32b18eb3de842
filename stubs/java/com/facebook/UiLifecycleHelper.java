// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (the SDK is served, but it is a client of
// Facebook's sign-in service, which this project replaces by stand-ins). Like the SDK's: it makes sure
// there is an active session, and while its activity is resumed its callback hears the state changes
// of the active session (and opens one that has a stored token).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {

    private static final List<UiLifecycleHelper> _resumed = new ArrayList<>();

    private final Activity _activity;
    private final Session.StatusCallback _callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        _activity = activity;
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(_activity));
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(_callback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                session.openForRead(null);
            }
        }
        _resumed.add(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(_activity, requestCode, resultCode, data);
        }
    }

    public void onPause() {
        _resumed.remove(this);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(_callback);
        }
    }

    public void onDestroy() {
        _resumed.remove(this);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    static void activeSessionChanged(Session oldSession, Session newSession) {
        for (UiLifecycleHelper helper : _resumed) {
            if (oldSession != null) {
                oldSession.removeCallback(helper._callback);
            }
            if (newSession != null) {
                newSession.addCallback(helper._callback);
            }
        }
    }
}
