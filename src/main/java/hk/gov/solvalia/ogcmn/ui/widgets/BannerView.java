/*
 * Banner that inflates bannerView into itself and sends clicks to a host. A tap on the banner
 * opens the URL stored in the clicked view's tag, records a tracking event and uses the host's
 * dialog manager for the failure message. A tap on the close button calls the host's onClose.
 */
package hk.gov.solvalia.ogcmn.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;

import app.dialog.DialogManager;

/**
 *  Wrapper to promote a certain link to the user
 */
public class BannerView extends LinearLayout {

    private BannerHost bannerHost = null;

    public interface BannerHost {
        public DialogManager getDialogs();

        void trackEvent(String category, String action, String label);

        public void onClose();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.bannerView, this, true);
        // With attachToRoot true, inflate returns this view, so the link listener covers the whole
        // banner and reads the banner's own tag.
        v.setOnClickListener(new LinkClickListener());
        v.findViewById(R.id.bannerClose).setOnClickListener(new CloseClickListener());
    }

    public ImageView getBannerImageView() {
        return (ImageView) this.findViewById(R.id.bannerImage);
    }

    public void setBannerHost(BannerHost value) {
        bannerHost = value;
    }

    private class LinkClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            // An empty or unset tag makes the click do nothing. When a URL is present, bannerHost
            // is used without a null check, so a host must be set first.
            if (!TextUtils.isEmpty(url)) {
                bannerHost.trackEvent("User Exp. Category", "Click Banner Link Action", null);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The failure message resource and the host's dialog manager go to
                // startActivityWithFallback, along with the intent.
                AppUtils.startActivityWithFallback(v.getContext(), bannerHost.getDialogs(), intent, null, 0, R.string.openLinkFailed);
            }
        }
    }

    private class CloseClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Unlike a link click, a close click is safe to ignore when no host is set.
            if (bannerHost != null) {
                bannerHost.onClose();
            }
        }
    }
}
