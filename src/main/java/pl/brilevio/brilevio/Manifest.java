/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package pl.brilevio.brilevio;

public final class Manifest  {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "project.brilevio.permission.C2D_MESSAGE";
    }

}
