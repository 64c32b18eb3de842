// Stand-in for Google Play services' Api token (e.g. Plus.API), only passed to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Api {
}
