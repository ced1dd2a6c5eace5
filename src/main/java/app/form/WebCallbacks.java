package app.form;

/**
 * The two sides of a page shown by WebViewBinder: the Listener hears messages the page raises
 * (alert), the Host is the screen that holds the WebView.
 */
public interface WebCallbacks {

    interface Listener {
        /** A message the page raised with alert(text). */
        void onMessage(String message);
    }

    interface Host {
        /** False once the screen is gone; the page's messages are then dropped. */
        boolean isAlive();

        /** Vertical scroll position to restore when the page has loaded. */
        int getScrollY();
    }
}
