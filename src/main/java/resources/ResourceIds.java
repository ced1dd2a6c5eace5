/*
 * Holds one style resource id in a public static field that is not final.
 */
package resources;

public abstract class ResourceIds {
    public static int appThemeStyle = 2131951647;

    public ResourceIds()
    {
    }
}
