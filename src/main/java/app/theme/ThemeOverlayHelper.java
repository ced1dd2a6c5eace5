/*
 * Wraps a Context in the theme named by a view's style attribute and then applies a theme overlay
 * on top, so views inflated from it pick up that styling. wrapWithStyle returns the original
 * context when no style resolves or when the context already wraps that same theme.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.resources.StringIds;

public abstract class ThemeOverlayHelper {

    private static final int themeAttrs[] = {
            android.R.attr.theme,
            StringIds.themeOverlay,
    };

    private static final int styleAttrs[] = {
            StringIds.styleTheme,
    };

    /**
     * Returns android:theme if it is set, otherwise the themeOverlay attribute, or 0 when neither
     * is set. Index 0 and 1 follow the order of themeAttrs.
     */
    private static int readThemeOverlay(
            Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = ta.getResourceId(0, 0);
        int themeOverlayId = ta.getResourceId(1, 0);
        ta.recycle();

        if (themeId != 0) {
            return themeId;
        }

        return themeOverlayId;
    }

    private static int readStyleResource(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = 0;
        TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        styleResId = ta.getResourceId(0, 0);
        ta.recycle();
        return styleResId;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = readStyleResource(context, attrs, defStyleAttr, defStyleRes);
        boolean styleSameAsCurrent = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        // When the style resolves to a non-zero id that differs from the current wrapper's theme,
        // a new wrapper is built. The overlay is read from the original context's attributes and
        // applied with force true, so its values override those from the style.
        if (styleResId != 0 && !styleSameAsCurrent) {
            Context baseContext = new ContextThemeWrapper(context, styleResId);
            int themeOverlayId = readThemeOverlay(context, attrs);

            if (themeOverlayId != 0) {
                baseContext.getTheme().applyStyle(themeOverlayId, true);
            }
            return baseContext;
        } else {
            return context;
        }
    }
}
