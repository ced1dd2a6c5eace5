/*
 * Looks up attributes in a Context's theme. resolveTypedValue does the lookup and returns null
 * when the theme lacks the attribute. The optional getters then fall back to a default, while the
 * required getters throw IllegalArgumentException naming the attribute and a caller tag.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * A class to interact with theme attributes of views.
 */
public abstract class ThemeAttributes {

    /**
     * Passing true makes the lookup follow references to other resources through to their final
     * value.
     */
    public static TypedValue resolveTypedValue(Context context, int attributeResId) {
        TypedValue value = new TypedValue();
        boolean resolved = context.getTheme().resolveAttribute(attributeResId, value, true);
        return resolved ? value : null;
    }

    /**
     * Gives the default both when the attribute is missing and when it resolves to a type other
     * than boolean, such as an integer.
     */
    public static boolean getThemeBoolean(Context context, int themeBooleanAttrId, boolean defValue) {
        TypedValue resolved = resolveTypedValue(context, themeBooleanAttrId);
        return (resolved != null && resolved.type == TypedValue.TYPE_INT_BOOLEAN) ? resolved.data != 0 : defValue;
    }

    public static int getThemeInt(Context context, int themeIntAttr, int defaultInt) {
        TypedValue resolved = resolveTypedValue(context, themeIntAttr);
        // Only decimal integers count: an attribute written in hex resolves to TYPE_INT_HEX and
        // gives the default.
        return (resolved != null && resolved.type == TypedValue.TYPE_INT_DEC) ? resolved.data : defaultInt;
    }

    /**
     * Returns the raw data field without checking the value's type.
     */
    public static int getRequiredThemeInt(Context context, int themeIntAttr, String errorTag) {
        return getRequiredThemeValue(context, themeIntAttr, errorTag).data;
    }

    public static TypedValue getRequiredThemeValue(Context context, int attributeResId, String errorTag) {

        TypedValue resolved = resolveTypedValue(context, attributeResId);
        if (resolved != null) {
            return resolved;
        }

        String attrName = context.getResources().getResourceName(attributeResId);
        throw new IllegalArgumentException(
                String.format(
                        "%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                        errorTag, attrName));
    }

    public static TypedValue getRequiredThemeValueForView(View view, int attributeResId) {
        // The view's class name serves as the tag in the error message.
        return getRequiredThemeValue(view.getContext(), attributeResId, view.getClass().getCanonicalName());
    }
}
