// Stand-in for Google Play services' OAuth Scope (e.g. Plus.SCOPE_PLUS_LOGIN).
package com.google.android.gms.common.api;

public final class Scope {
    private final String _uri;

    public Scope(String scopeUri) {
        _uri = scopeUri;
    }

    @Override
    public String toString() {
        return _uri;
    }
}
