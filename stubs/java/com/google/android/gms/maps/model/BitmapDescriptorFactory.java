// Stand-in for the maps BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

/**
 * Both methods ignore their argument and return an empty descriptor.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
