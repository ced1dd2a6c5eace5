package app.imageslot;

import android.widget.ImageView;

import imageload.LoadCallback;

public class ImageRequest {
    public ImageView imageView;
    public LoadCallback callback;

    /**
     * Starts at zero and only grows through incrementRetryCount(); nothing here resets it.
     */
    protected int count = 0;
    public int getRetryCount() {
        return count;
    }
    public void incrementRetryCount() {
        count++;
    }

    public ImageRequest(ImageView imageView, LoadCallback loader) {
        this.callback = loader;
        this.imageView = imageView;
    }
}
