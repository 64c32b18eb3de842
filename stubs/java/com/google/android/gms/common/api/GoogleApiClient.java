// Stand-in for Google Play services' GoogleApiClient (the host program is missing here). It acts as
// a phone with one account: connect() succeeds once the user has consented (see ConnectionResult),
// else fails with SIGN_IN_REQUIRED. Results are posted on the main looper, like the real client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects without reaching any service: connect() posts one result on the main looper, success
 * when the consent flag in preferences is set, else a SIGN_IN_REQUIRED failure.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient _client;

        public Builder(Context context) {
            _client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            _client._callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            _client._failedListeners.add(listener);
            return this;
        }

        /**
         * Ignores its argument, unlike the real Builder, which records the API the client is to
         * connect.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Returns the same client on every call, whereas the real build() makes a new one.
         */
        public GoogleApiClient build() {
            return _client;
        }
    }

    private static final String PREFS = "gms_account";
    private static final String KEY_CONSENT = "consent";

    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> _failedListeners = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _connected;
    private boolean _connecting;

    private final Runnable _finishConnect = new Runnable() {
        @Override
        public void run() {
            _connecting = false;
            if (hasConsent(_context)) {
                _connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(_callbacks)) {
                    c.onConnected(null);
                }
            } else {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                for (OnConnectionFailedListener l : new ArrayList<>(_failedListeners)) {
                    l.onConnectionFailed(result);
                }
            }
        }
    };

    private GoogleApiClient(Context context) {
        _context = context.getApplicationContext();
    }

    public void connect() {
        if (_connected || _connecting) {
            return;
        }
        _connecting = true;
        _handler.post(_finishConnect);
    }

    public void disconnect() {
        _handler.removeCallbacks(_finishConnect);
        _connecting = false;
        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    public boolean isConnecting() {
        return _connecting;
    }

    public Context getContext() {
        return _context;
    }

    /** Stand-in only: the user's consent to sign in with the account, kept in preferences. */
    public static void setConsent(Context context, boolean consent) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CONSENT, consent).commit();
    }

    private static boolean hasConsent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONSENT, false);
    }
}
