/*
 * Reads the dialog's four inset dimensions from the alert dialog styleable, falling back to
 * dimension resources, and maps them to physical sides for the current layout direction.
 * insetDrawable then turns such a Rect into an InsetDrawable around a background.
 */
package app.materialdialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import com.google.android.material.internal.ThemeEnforcement;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public abstract class DialogInsets {

    public static Rect getInsets(Context context, int defStyleAttr, int defStyleRes) {
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                context, null, ResourceIds.alertDialogStyleable, defStyleAttr, defStyleRes);

        /* Deal with RTL layout that might transform start and end padding. */
        int start = a.getDimensionPixelSize(ResourceIds.insetStartIndex,
                context.getResources().getDimensionPixelSize(DrawableIds.insetStartDefault));
        int top = a.getDimensionPixelSize(ResourceIds.insetTopIndex,
                context.getResources().getDimensionPixelSize(DrawableIds.insetTopDefault));
        int end = a.getDimensionPixelSize(ResourceIds.insetEndIndex,
                context.getResources().getDimensionPixelSize(DrawableIds.insetEndDefault));
        int bottom = a.getDimensionPixelSize(ResourceIds.insetBottomIndex,
                context.getResources().getDimensionPixelSize(DrawableIds.insetBottomDefault));
        a.recycle();

        // After the swap, the Rect's left and right are physical sides: start 16 and end 24 under
        // RTL give left 24 and right 16.
        int layoutDir = context.getResources().getConfiguration().getLayoutDirection();
        if (layoutDir == View.LAYOUT_DIRECTION_RTL) {
            int start2 = end;
            end = start;
            start = start2;
        }

        return new Rect(start, top, end, bottom);
    }

    /**
     * Reads only the Rect's four values; the result draws origin inside those margins and nothing
     * within them.
     */
    public static InsetDrawable insetDrawable(Drawable origin, Rect padding) {
        return new InsetDrawable(origin, padding.left, padding.top, padding.right, padding.bottom);
    }
}
