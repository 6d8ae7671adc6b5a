// Stand-in for the play-services ConnectionResult: only a parameter type here, since the
// stand-in GoogleApiClient never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
