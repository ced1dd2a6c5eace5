package app.overlay;

import android.content.Context;
import android.graphics.Color;

import app.color.ColorTools;
import app.resources.StringIds;
import app.theme.ThemeAttributes;

/**
 * A helper class that allows color overlays to be composited based on the elevation of a
 * component.
 */
public class ElevationOverlay {

    /**
     * 255 * 0.02 = 5.1, rounded to 5; this is the alpha given to the accent overlay color.
     */
    private static final int ELEVATION_FACTOR =
            Math.round(255 * 0.02f);

    private final boolean enabled;

    private final int backgroundColor;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    /**
     * Returns a new ElevationOverlay instance configured with the values from the current theme.
     */

    public ElevationOverlay(Context context) {
        // Each missing theme attribute falls back to disabled or Color.TRANSPARENT.
        this(
                ThemeAttributes.getThemeBoolean(context, StringIds.elevationOverlaysEnabled, false),
                ColorTools.getColor(context, StringIds.elevationOverlayColor, Color.TRANSPARENT),
                ColorTools.getColor(context, StringIds.elevationOverlayAccentColor, Color.TRANSPARENT),
                ColorTools.getColor(context, StringIds.colorSurface, Color.TRANSPARENT),
                context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new ElevationOverlay instance configured with the given values.
     */
    public ElevationOverlay(
            boolean enabled,
            int backgroundColor,
            int overlayColor,
            int surfaceColor,
            float density) {
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }

    /**
     * Determine if the given surface is a theme surface based on the current theme. It returns true
     * if both colors are equal. Otherwise false.
     */
    private boolean isSurfaceColor(int surface) {
        // The alpha is forced to 255 before comparing, so a translucent copy of the theme surface
        // still counts as the surface color.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(surface, 255) == surfaceColor;
    }

    /**
     * Calculates the overlay alpha needed to represent the given {@code elevation}.
     */
    public float calculateOverlayAlpha(float elevation) {
        // Zero or negative density or elevation gives no overlay, which also keeps log1p and the
        // division away from bad input.
        if (density <= 0 || elevation <= 0) {
            return 0f;
        }
        float elevationDip = elevation / density;
        // Example: elevation 8 px at density 2 is 4 dp; 4.5 * ln(5) + 2 ≈ 9.24, so the alpha is
        // about 0.092. The cap of 1 is reached only at extremely large elevations.
        float alphaValue = 4.5f * (float) java.lang.Math.log1p(elevationDip) + 2f;
        return Math.min(alphaValue / 100f, 1f);
    }

    /**
     * Composites the current {@code backgroundColor} and the {@code surfaceColor} at the {@code
     * elevation} to generate a needed overlay color to put on top of the surface at the given
     * {@code elevation}.
     */
    public int compositeOverlay(int surfaceColor, float elevation) {
        float overlayAlphaFraction = calculateOverlayAlpha(elevation);
        // The caller's alpha is saved, the mixing is done on an opaque color, and the saved alpha
        // is put back on the result.
        int surfaceAlpha = Color.alpha(surfaceColor);
        surfaceColor = androidx.core.graphics.ColorUtils.setAlphaComponent(surfaceColor, 255);
        int compositeColor =
                ColorTools.overlayWithAlpha(surfaceColor, backgroundColor, overlayAlphaFraction);

        // The accent layer is added only when there is some elevation and the accent color is not
        // exactly Color.TRANSPARENT.
        if (overlayAlphaFraction > 0 && overlayColor != Color.TRANSPARENT) {
            int overlayColor =
                    androidx.core.graphics.ColorUtils.setAlphaComponent(this.overlayColor, ELEVATION_FACTOR);
            compositeColor =
                    ColorTools.overlay(compositeColor, overlayColor);
        }

        return androidx.core.graphics.ColorUtils.setAlphaComponent(compositeColor, surfaceAlpha);
    }

    /**
     * If color surface overlays are enabled and the {@code backgroundColor} is the theme surface
     * color, then {@link #calculateOverlayAlpha(float)} is used to calculate the opacity of the
     * overlay color which is then composited with the {@code backgroundColor}. Otherwise the
     * {@code backgroundColor} returned as is.
     *
     * @param backgroundColor the base color to potentially overlay
     * @param elevation       the elevation of the surface on which the {@code backgroundColor} is set
     */
    public int applyOverlay(int backgroundColor, float elevation) {
        // Only colors that match the theme surface get an overlay. Any other background is
        // returned unchanged, even when overlays are enabled.
        if (!enabled || !isSurfaceColor(backgroundColor)) {
            return backgroundColor;
        }

        return compositeOverlay(backgroundColor, elevation);
    }

    /**
     * If color surface overlays are enabled, then {@link #calculateOverlayAlpha(float)} is used to
     * calculate the overlay color for the given {@code elevation}. Otherwise the surface color is
     * returned as is.
     *
     * @param elevation the elevation of the surface on which the overlay will be placed
     */
    public int overlayForElevation(float elevation) {
        return applyOverlay(surfaceColor, elevation);
    }

    /**
     * Returns true if elevation overlays are enabled. Otherwise false.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
