package app.imageslot;

import android.widget.ImageView;

import imageload.LoadCallback;

public class ImageRequest {
    public ImageView imageView;
    public LoadCallback loader;

    /**
     * Starts at zero and only grows through increment(); nothing here resets it.
     */
    protected int count = 0;
    public int getCount() {
        return count;
    }
    public void increment() {
        count++;
    }

    public ImageRequest(ImageView imageView, LoadCallback loader) {
        this.loader = loader;
        this.imageView = imageView;
    }
}
