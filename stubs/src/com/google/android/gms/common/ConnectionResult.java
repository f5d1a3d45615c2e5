// Stand-in for Google Play services' ConnectionResult: the reason a connection failed. The
// stand-in GoogleApiClient never fails, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
