package app.form;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Joins a page to its activity: JavaScript on, the activity's @JavascriptInterface methods under
 * window.<activity class simple name> (window.SurveyActivity for SurveyActivity), the page's
 * alert(text) to the listener, and the host's scroll position restored once the page has loaded.
 */
public final class WebViewBinder {

    public static void bind(Activity activity, WebView webView, final WebCallbacks.Listener listener,
                            final WebCallbacks.Host host) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(activity, activity.getClass().getSimpleName());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (host.isAlive()) {
                    listener.onMessage(message);
                }
                result.confirm();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (host.isAlive()) {
                    view.scrollTo(0, host.getScrollY());
                }
            }
        });
    }

    private WebViewBinder() {
    }
}
