package com.google.android.gms.common.api;

/** Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt here): the type only. */
public abstract class GoogleApiClient {
}
