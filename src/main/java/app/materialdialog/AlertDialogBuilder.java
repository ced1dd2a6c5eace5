/*
 * Builds AppCompat alert dialogs styled from the app's dialog attributes. The constructor resolves
 * a themed context, reads insets through DialogInsets and prepares a shape background with the
 * style's fill color and, from API 28, the theme's corner radius. create() installs that
 * background, padded by the insets, on the dialog window and attaches an OutsideTouchDismisser
 * using the same insets, so taps in the padded margin count as outside the dialog. The setter
 * overrides only narrow the return type so chained calls keep this builder type.
 */
package app.materialdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import color.ColorUtils;
import app.resources.IntegerIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import shape.ShapeBackgroundDrawable;
import app.theme.ThemeOverlayHelper;
import app.theme.ThemeAttributes;

public class AlertDialogBuilder extends AlertDialog.Builder {
    private final static int defaultStyle = StringIds.defaultStyle;
    private final static int defaultStyleRes = IntegerIds.defaultStyleRes;
    private final static int overlayThemeAttr = StringIds.overlayThemeAttr;
    private Drawable background;
    /**
     * Resolved once in the constructor with RTL already applied; create() uses it for both the
     * window background and the outside-touch check.
     */
    private final Rect insets; // Dialog insets (padding)

    /**
     * A theme of 0 falls back to the overlay theme attribute. The superclass receives the context
     * from resolveThemedContext, and later lookups use getContext() so they see that wrapping.
     */
    public AlertDialogBuilder(@NonNull Context context, int theme) {
        super(resolveThemedContext(context), resolveThemeResId(context, theme));

        Context themedContext = this.getContext();
        Resources.Theme ctxTheme = themedContext.getTheme();
        insets = DialogInsets.getInsets(themedContext, defaultStyle, defaultStyleRes);

        // Fallback fill color, used when the dialog style sets no background color.
        int defaultBackground =
                ColorUtils.getColor(themedContext, StringIds.backgroundColorAttr, this.getClass().getCanonicalName());

        TypedArray a = themedContext.obtainStyledAttributes(
                null, ResourceIds.alertDialogStyleable, defaultStyle, defaultStyleRes);
        int backgroundColor = a.getColor(ResourceIds.backgroundColorIndex, defaultBackground);
        a.recycle();
        ShapeBackgroundDrawable shapeDrawable = new ShapeBackgroundDrawable(
                themedContext, null, defaultStyle, defaultStyleRes);

        shapeDrawable.applyContext(themedContext);
        shapeDrawable.setFillColor(ColorStateList.valueOf(backgroundColor));
        // android:dialogCornerRadius exists from API 28. The radius is applied only when it
        // resolves to a dimension of zero or more; otherwise setCornerRadius is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            TypedValue value = new TypedValue();
            ctxTheme.resolveAttribute(android.R.attr.dialogCornerRadius, value, true);
            float dimension = value.getDimension(getContext().getResources().getDisplayMetrics());
            if (value.type == TypedValue.TYPE_DIMENSION && dimension >= 0) {
                shapeDrawable.setCornerRadius(dimension);
            }
        }
        background = shapeDrawable;
    }

    /**
     * First wraps the context with the default dialog style. When the overlay attribute resolves
     * to a theme, a ContextThemeWrapper is layered on top so that theme's values take precedence
     * over the default style.
     */
    private static Context resolveThemedContext(Context original) {
        int overlayTheme = resolveOverlayTheme(original);
        Context themeOverlayToDefault = ThemeOverlayHelper
                .wrapWithStyle(original, null, defaultStyle, defaultStyleRes);
        if (overlayTheme == 0) {
            return themeOverlayToDefault;
        }
        return new ContextThemeWrapper(themeOverlayToDefault, overlayTheme);
    }

    /**
     * Returns 0 when the attribute is not set in the context's theme, which callers treat as no
     * overlay.
     */
    private static int resolveOverlayTheme(Context context) {
        TypedValue tv = ThemeAttributes.resolveTypedValue(context, overlayThemeAttr);
        if (tv == null) return 0;
        return tv.data;
    }

    private static int resolveThemeResId(Context context, int themeResId) {
        if (themeResId == 0)
            themeResId = resolveOverlayTheme(context);
        return themeResId;
    }

    /**
     * Each override below calls the superclass and casts; the cast holds because
     * AlertDialog.Builder setters return the builder they are called on.
     */
    @Override
    public AlertDialogBuilder setMessage(@Nullable CharSequence text) {
        return (AlertDialogBuilder)super.setMessage(text);
    }

    @Override
    public AlertDialogBuilder setMultiChoiceItems(@Nullable CharSequence[] items, @Nullable boolean[] checkedItems, @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
        return (AlertDialogBuilder)super.setMultiChoiceItems(items, checkedItems, listener);
    }

    public AlertDialogBuilder setNegativeButton(@StringRes int resId, @Nullable DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setNegativeButton(resId, listener);
    }

    @Override
    public AlertDialogBuilder setNegativeButton(@Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setNegativeButton(text, listener);
    }

    public AlertDialogBuilder setNeutralButton(@StringRes int resId, @Nullable DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setNeutralButton(resId, listener);
    }

    public AlertDialogBuilder setNeutralButton(@Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setNeutralButton(text, listener);
    }

    @Override
    public AlertDialogBuilder setOnKeyListener(@Nullable DialogInterface.OnKeyListener onKeyListener) {
        return (AlertDialogBuilder)super.setOnKeyListener(onKeyListener);
    }

    public AlertDialogBuilder setPositiveButton(@StringRes int resId, @Nullable DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setPositiveButton(resId, listener);
    }

    @Override
    public AlertDialogBuilder setPositiveButton(@Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    public AlertDialogBuilder setSingleChoiceItems(@Nullable CharSequence[] items, int checkedItem, @Nullable final DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setSingleChoiceItems(items, checkedItem, listener);
    }

    @Override
    public AlertDialogBuilder setTitle(@Nullable CharSequence text) {
        return (AlertDialogBuilder)super.setTitle(text);
    }

    @Override
    public AlertDialogBuilder setView(@Nullable View view) {
        return (AlertDialogBuilder)super.setView(view);
    }

    @Override
    public AlertDialog create() {
        // Must run after the superclass builds the dialog, so the window and its decor view exist.
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        View view = window.getDecorView();
        // Copies the decor view's elevation so the drawn background's shadow matches the window.
        if (background instanceof ShapeBackgroundDrawable)
            ((ShapeBackgroundDrawable)background).setElevation(ViewCompat.getElevation(view));
        // The shape is wrapped in an InsetDrawable, so insets of 24 on each side leave a 24-pixel
        // margin unpainted around the visible card.
        window.setBackgroundDrawable(DialogInsets.insetDrawable(background, insets));
        // Uses the same insets, so a tap in that margin falls outside the content bounds and is
        // handled as an outside touch.
        view.setOnTouchListener(new OutsideTouchDismisser(dialog, insets));
        return dialog;
    }

    /**
     * Wraps setCancelable under its own name so chained calls keep the AlertDialogBuilder type.
     */
    public AlertDialogBuilder setCancelableFlag(boolean cancelable) {
        return (AlertDialogBuilder)super.setCancelable(cancelable);
    }

    @Override
    public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setAdapter(adapter, listener);
    }

    @Override
    public AlertDialogBuilder setCustomTitle(@Nullable View view) {
        return (AlertDialogBuilder)super.setCustomTitle(view);
    }

    @Override
    public AlertDialogBuilder setIcon(@Nullable Drawable icon) {
        return (AlertDialogBuilder)super.setIcon(icon);
    }
}
