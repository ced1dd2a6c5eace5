/*
 * Holds one public, mutable, static resource identifier shared across the app.
 */
package resourceids;

public abstract class ResourceIds {
    public static int resourceId = 2131362438;
}
