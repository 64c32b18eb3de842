// Stand-in for the Facebook SDK 3.x Session (the SDK is served, but it is a client of Facebook's sign-in
// service, which this project replaces by stand-ins). It acts as a phone with one Facebook account (see
// Request): opening grants consent (a phone would show the login dialog) and stores it; later sessions
// open silently from it.
// State callbacks run later on the main looper, like the SDK's.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback _callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            _callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    private static final String PREFS = "com.facebook.stub.Session";
    private static final String KEY_TOKEN = "token";

    private static Session _activeSession;

    private final SharedPreferences _prefs;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> _callbacks = new ArrayList<>();
    private SessionState _state;

    public Session(Context context) {
        _prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        _state = _prefs.contains(KEY_TOKEN) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return _activeSession;
    }

    public static void setActiveSession(Session session) {
        Session old = _activeSession;
        if (old != session) {
            _activeSession = session;
            UiLifecycleHelper.activeSessionChanged(old, session);
        }
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public final void openForRead(OpenRequest openRequest) {
        if (_state != SessionState.CREATED && _state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: this session was opened before and cannot be opened again.");
        }
        if (openRequest != null && openRequest._callback != null) {
            addCallback(openRequest._callback);
        }
        if (_state != SessionState.CREATED_TOKEN_LOADED) {
            // The phone's login dialog: the user consents.
            _prefs.edit().putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
        }
        setState(SessionState.OPENED);
    }

    public final SessionState getState() {
        return _state;
    }

    public final boolean isOpened() {
        return _state.isOpened();
    }

    public final boolean isClosed() {
        return _state.isClosed();
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !_callbacks.contains(callback)) {
            _callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        _callbacks.remove(callback);
    }

    public final void close() {
        if (!isClosed()) {
            setState(SessionState.CLOSED);
        }
    }

    public final void closeAndClearTokenInformation() {
        _prefs.edit().clear().apply();
        close();
    }

    /** There is no login activity here, so no result is this session's. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void setState(final SessionState state) {
        _state = state;
        for (final StatusCallback callback : new ArrayList<>(_callbacks)) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, state, null);
                }
            });
        }
    }
}
