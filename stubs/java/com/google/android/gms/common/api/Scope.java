// Stand-in for Google Play services' OAuth Scope (e.g. Plus.SCOPE_PLUS_LOGIN).
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
