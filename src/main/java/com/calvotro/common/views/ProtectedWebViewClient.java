/*
 * Intercepts every navigation and loads it only if the URI passes the shared allow check. A URI
 * also loads when the start page's host is outside that list and the target is that host or one of
 * its subdomains; refused links show a toast.
 */
package com.calvotro.common.views;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.util.Utils;

public class ProtectedWebViewClient extends WebViewClient {
    private Activity activity;
    private Uri initialUri;

    public ProtectedWebViewClient(Activity activity, String initialUrl) {
        super();
        this.activity = activity;
        // An empty initial URL leaves initialUri null, which turns off the same-host rule.
        this.initialUri = TextUtils.isEmpty(initialUrl) ? null : Uri.parse(initialUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        boolean isAllowed;

        Uri uri = Uri.parse(url);

        // outside the allowed list, only the initial host and its subdomains may be loaded
        isAllowed = Utils.isAllowedWebViewUri(uri) || (initialUri != null && initialUri.getHost() != null && !Utils.isAllowedWebViewUri(initialUri) && uri.getHost() != null && (uri.getHost().equalsIgnoreCase(initialUri.getHost()) || uri.getHost().toLowerCase().endsWith("." + initialUri.getHost().toLowerCase())));
        // For example, with initial host a.b, both x.a.b and A.B pass, but xa.b fails because the
        // leading dot is required.
        if (isAllowed) {
            view.loadUrl(url);
        }
        else {
            Toast.makeText(activity, activity.getString(R.string.restricted_url), Toast.LENGTH_SHORT).show();
        }

        return true;
    }
}
