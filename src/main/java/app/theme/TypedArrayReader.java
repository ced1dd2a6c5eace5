/*
 * Reads values from TypedArray attribute sets. Color state lists and drawables are first loaded
 * through ThemedResources with the given context, and the TypedArray's own getters are the
 * fallback. Dimension helpers turn theme attribute references and text sizes into pixels, and the
 * font-scale helpers classify the configured font scale.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

import compat.ThemedResources;
import app.resources.ResourceIds;

public abstract class TypedArrayReader {

    /**
     * When the entry names a resource id, ThemedResources loads it. A zero id, a null result or a
     * missing entry falls through to the TypedArray itself.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray td, int index) {
        if (td.hasValue(index)) {
            int queryId = td.getResourceId(index, 0);
            if (queryId != 0) {
                ColorStateList cs = ThemedResources.loadColorStateList(context, queryId);
                if (cs != null) {
                    return cs;
                }
            }
        }
        return td.getColorStateList(index);
    }

    /**
     * Same lookup as getColorStateList, for the appcompat TintTypedArray wrapper.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray availableThemeAttrs, int index) {
        if (availableThemeAttrs.hasValue(index)) {
            int queryId = availableThemeAttrs.getResourceId(index, 0);
            if (queryId != 0) {
                ColorStateList cs = ThemedResources.loadColorStateList(context, queryId);
                if (cs != null) {
                    return cs;
                }
            }
        }
        return availableThemeAttrs.getColorStateList(index);
    }

    /**
     * Lets a caller read a fallback attribute: with index 3 unset and a defaultIndex of 5, this
     * returns 5.
     */
    static int getIndexOrDefault(TypedArray td, int index, int defaultIndex) {
        return td.hasValue(index) ? index : defaultIndex;
    }

    private static int complexUnitOf(TypedValue typedValue) {
        return typedValue.getComplexUnit();
    }

    public static int getDimensionPixelSize(Context context, TypedArray td, int index, int defaultValue) {
        TypedValue dimTypedValue = new TypedValue();
        // An entry of TYPE_ATTRIBUTE is an unresolved theme reference whose data holds the
        // attribute id. Anything else, or no value at all, is read directly with the default.
        if (!td.getValue(index, dimTypedValue) || dimTypedValue.type != TypedValue.TYPE_ATTRIBUTE) {
            return td.getDimensionPixelSize(index, defaultValue);
        }
        // Resolves the referenced attribute against the context's theme; the temporary array is
        // recycled once read.
        TypedArray dimtd = context.getTheme().obtainStyledAttributes(new int[]{dimTypedValue.data});
        int dimensionPixelSize = dimtd.getDimensionPixelSize(0, defaultValue);
        dimtd.recycle();
        return dimensionPixelSize;
    }

    public static Drawable getDrawable(Context context, TypedArray td, int index) {
        if (td.hasValue(index)) {
            int resId = td.getResourceId(index, 0);
            if (resId != 0) {
                Drawable drawable = ThemedResources.loadDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return td.getDrawable(index);
    }

    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    public static TextAppearance getTextAppearance(Context context, TypedArray td, int index) {
        if (td.hasValue(index)) {
            int resourceId = td.getResourceId(index, 0);
            if (resourceId != 0) {
                // A new TextAppearance is built only for a non-zero style id. Otherwise the result
                // is null.
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    /**
     * textAppearance is a style id, and 0 skips the lookup and returns the default.
     */
    public static int getThemeDimensionPixelSize(Context context, int textAppearance, int defaultValue) {
        if (textAppearance != 0) {
            TypedArray a = context.obtainStyledAttributes(textAppearance, ResourceIds.textAppearanceAttrs);
            TypedValue value = new TypedValue();
            boolean hasValue = a.getValue(ResourceIds.textSizeAttr, value);
            a.recycle();
            if (hasValue) {
                // For 14sp at a density of 2.0 this gives 28 pixels whatever the font scale; other
                // units go through the normal conversion below.
                if (complexUnitOf(value) == TypedValue.COMPLEX_UNIT_SP) {
                    // sp values are scaled by density only, ignoring the user's font scale
                    float spToDpConversionFactor = context.getResources().getDisplayMetrics().density;
                    return Math.round(TypedValue.complexToFloat(value.data) * spToDpConversionFactor);
                } else {
                    return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
                }
            }
        }
        return defaultValue;
    }

    /**
     * A fontScale of 1.3 or more counts as large, so 1.3 is large and 1.15 is not; a scale of 2.0
     * or more is also extra large below.
     */
    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
