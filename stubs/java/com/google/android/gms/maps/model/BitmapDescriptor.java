// Stand-in for the maps BitmapDescriptor: a marker icon, which nothing draws here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
