package imageload;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.imageloader.ImageLoader;
import image.ImageViewTarget;

/**
 * Target of one image load into an ImageView; once the bitmap is shown it lets go of the view.
 */
public class ImageLoadCallback extends ImageViewTarget {

    public ImageLoadCallback(ImageLoader loader, ImageView imageView) {
        super(loader, imageView);
    }

    public ImageLoadCallback(ImageLoader loader, ImageView imageView, int width, int height, ImageView.ScaleType scaleType) {
        super(loader, imageView, width, height, scaleType);
    }

    @Override
    public void onBitmapLoaded(ImageLoader loader, String url, Bitmap bitmap) {
        clear();
    }
}
