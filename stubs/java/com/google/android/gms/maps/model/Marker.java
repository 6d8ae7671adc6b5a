// Stand-in for the maps Marker: a marker on a stand-in GoogleMap, which remove() takes off it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> map;

    /** Made by GoogleMap.addMarker; map is the map's own marker list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}
