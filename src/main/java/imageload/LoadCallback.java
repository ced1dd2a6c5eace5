package imageload;

import android.graphics.Bitmap;

import app.imageloader.ImageLoader;

/**
 * Told by the ImageLoader when the bitmap for a requested url has been shown.
 */
public interface LoadCallback {
    void onBitmapLoaded(ImageLoader loader, String url, Bitmap bitmap);
}
