/*
 * Holds permission name strings for this package as constants under Manifest.permission.
 */
package smart.busprovider;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "smart.busprovider.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "smart.policeServiceprovider.permission.MAPS_RECEIVE";
    }
}
