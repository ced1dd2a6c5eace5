/*
 * Base LoadCallback for image loads that keeps the loader and the target ImageView, plus the
 * requested width, height and scale type. The two-argument constructor leaves these at 0, 0 and
 * FIT_CENTER.
 */
package image;

import android.widget.ImageView;

import imageload.LoadCallback;
import app.imageloader.ImageLoader;

public abstract class ImageViewTarget implements LoadCallback {

    protected ImageLoader loader = null;
    public ImageViewTarget(ImageLoader loader,ImageView imageView)
    {
        this.loader = loader;
        this.imageView = imageView;
    }

    public ImageViewTarget(ImageLoader loader,ImageView imageView, int width, int height, ImageView.ScaleType scaleType)
    {
        this.loader = loader;
        this.imageView = imageView;
        this.width = width;
        this.height = height;
        this.scaleType = scaleType;
    }

    public ImageView imageView = null;
    public int width = 0;
    public int height = 0;
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * Drops both references, so this target no longer holds the view or the loader.
     */
    protected void clear()
    {
        this.imageView = null;
        this.loader = null;
    }
}
