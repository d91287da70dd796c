/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package gimi.tele;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "gimi.tele.permission.C2D_MESSAGE";
    }
}
