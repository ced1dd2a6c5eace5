/*
 * Displays static HTML in a WebView, with both the HTML and the reported screen name taken from
 * the fragment arguments. onCreate must store them before onCreateView calls loadContent, which
 * reads htmlContent.
 */
package app.messagecategory;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import hk.gov.solvalia.ogcmn.R;
import app.update.OgcmnWebViewClient;

public class InfoFragment extends BaseFragment {
    private String htmlContent = null;
    private String screenName = null;

    private void loadContent(View rootView) {
        // When the fragment is detached nothing is loaded and the WebView stays empty.
        if (getHost() == null)
            return ;

        // Handle the text zooming.
        Configuration configuration = getResources().getConfiguration();
        float scale = configuration.fontScale;
        WebView webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new OgcmnWebViewClient());
        WebSettings settings = webView.getSettings();
        // The font scale becomes a zoom percentage, e.g. fontScale 1.5 gives textZoom 150; the int
        // cast truncates any fraction.
        settings.setTextZoom((int)(scale * 100.0f));
        // Relative links and assets in the HTML resolve against the server URL plus "/docs/".
        webView.loadDataWithBaseURL(getString(R.string.server_url) + "/docs/",htmlContent,"text/html","UTF-8",null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() must be non-null here; a missing key leaves the field null.
        screenName = bundle.getString("STATE_STATIC_SCREEN");
        htmlContent = bundle.getString("STATE_STATIC_DATA");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.infoFragment,container,false);
        loadContent(rootView);
        return rootView;
    }

    @Override
    protected String getScreenName() {
        return screenName;
    }
}
