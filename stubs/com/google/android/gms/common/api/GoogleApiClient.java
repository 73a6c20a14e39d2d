// Stand-in for Google Play services' API client (sign-in is not rebuilt): only the type that the
// register screen declares a field of; nothing creates one.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
