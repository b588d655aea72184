/*
 * Plain stand-in for Google Play services' Api: names a Google API for GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
