package banner;

import android.graphics.Bitmap;
import android.view.View;

import app.imageloader.ImageLoader;
import hk.gov.solvalia.ogcmn.ui.widgets.BannerView;
import imageload.ImageLoadCallback;

/**
 * Loads a banner image into its BannerView and shows the banner once the image is there.
 */
public class BannerImageCallback extends ImageLoadCallback {
    private BannerView bannerView;

    public BannerImageCallback(BannerView bannerView, ImageLoader loader) {
        super(loader, bannerView.getBannerImageView());
        this.bannerView = bannerView;
    }

    @Override
    public void onBitmapLoaded(ImageLoader loader, String url, Bitmap bitmap) {
        if (bannerView != null && bitmap != null) {
            bannerView.setVisibility(View.VISIBLE);
        }
        bannerView = null;
        super.onBitmapLoaded(loader, url, bitmap);
    }
}
