/*
 * Declares the permission name strings used for cloud messaging and maps as compile-time
 * constants.
 */
package cynoto.android.crowdguard;

public final class Manifest {
	public static final class permission {
		//GCM
		public static final String C2D_MESSAGE = "cynoto.android.crowdguard.permission.C2D_MESSAGE";
        //Map
		public static final String MAPS_RECEIVE = "info.androidhive.googlemapsv2.permission.MAPS_RECEIVE";
	}
}
