package app.imageslot;

import android.widget.ImageView;

import imageload.LoadCallback;

public class ImageRequest {
    public ImageView imageView;
    public LoadCallback callback;

    /**
     * Starts at zero and only grows through incrementRetryCount(); nothing here resets it.
     */
    protected int retryCount = 0;
    public int getRetryCount() {
        return retryCount;
    }
    public void incrementRetryCount() {
        retryCount++;
    }

    public ImageRequest(ImageView imageView, LoadCallback callback) {
        this.callback = callback;
        this.imageView = imageView;
    }
}
