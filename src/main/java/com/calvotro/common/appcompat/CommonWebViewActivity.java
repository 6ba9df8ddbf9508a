/*
 * Shows a web page inside the app. The page is chosen either directly by a URL in the launching
 * intent or, when only a package name is given, by looking up that app's support, terms or privacy
 * link through the connector once setup completes. The static factories build the intents that
 * select which link to show, and both paths end in initWebView, which configures and loads the web
 * view. The progress bar shown at creation is hidden when a page finishes loading, and back
 * presses step through web history before closing the screen.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calvotro.common.util.Utils;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.apps.App;

public class CommonWebViewActivity extends CommonNavigationActivity {
  /**
   * Intent extra keys; the three show flags are read as booleans, and support takes precedence
   * over terms, which takes precedence over privacy.
   */
  public static String EXTRA_PACKAGE_NAME = "clover.intent.extra.APP_PACKAGE_NAME";
  public static String EXTRA_SHOW_SUPPORT = "help";
  public static String EXTRA_SHOW_EULA = "legal";
  public static String EXTRA_SHOW_PRIVACY = "privacy";
  public static String EXTRA_URL = "clover.intent.extra.URL";

  /**
   * Set by initWebView; while it is null, onSetupComplete treats the page as still to be resolved.
   */
  private String webViewUrl;
  private String extraPackageName;
  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // May be null when the intent has no package name; then no link lookup happens and, without a
    // URL extra, no page loads.
    extraPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

    setContentView(R.layout.template_webview_layout);
    webView = (WebView)findViewById(R.id.web_view);

    // A direct URL sets webViewUrl here, so onSetupComplete skips its lookup if it runs
    // afterwards.
    if (intent.hasExtra(EXTRA_URL)) {
      initWebView(intent.getStringExtra(EXTRA_URL));
    }

    if (intent.hasExtra("com.calvotro.intent.extra.TITLE")) {
      setTitle(intent.getStringExtra("com.calvotro.intent.extra.TITLE"));
    }

    // Shown before any page loads; onPageFinished hides it.
    showProgressBar();

    // Only the presence of the support extra is checked here, not its value, to swap the up
    // indicator for a close icon.
    if (intent.hasExtra(EXTRA_SHOW_SUPPORT)) {
      getSupportActionBar().setHomeAsUpIndicator(ScreenUtils.getActionBarCloseIcon(this));
    }
  }

  @Override
  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }

  /**
   * Stores the URL first so that onSetupComplete sees it as set, then enables scripts and DOM
   * storage before loading.
   */
  private void initWebView(String url) {
    webViewUrl = url;

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (Utils.isAllowedWebViewUrl(url)) {
          view.loadUrl(url);
        } else {
          Toast.makeText(CommonWebViewActivity.this, getString(R.string.restricted_url), Toast.LENGTH_SHORT).show();
        }
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        hideProgressBar();
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
    });

    webView.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected boolean onSetupComplete() {
    // Runs the lookup only when no URL was given but a package name was.
    if (webViewUrl == null && extraPackageName != null) {
      new ConnectorSafeAsyncTask<Void, Void, String>(this) {
        @Override
        protected String doInBackground(Void... params) {
          CloverConnector connector = (CloverConnector) getConnector("clover");
          try {
            App app = connector.getAppsByPackageName(extraPackageName);
            // No app record reads as one without URLs.
            if (app == null) app = new App();
            String url = null;
            // Flags are checked in a fixed order, so an intent with both help and legal set shows
            // the help page.
            if (getIntent().getBooleanExtra(EXTRA_SHOW_SUPPORT, false)) {
              if (app.isNotNullSupportUrl()) {
                url = app.getSupportUrl();
              } else {
                url = "https://help.calvotro.com/";
              }
              // Only support links get the device query parameter; terms and privacy links load
              // unchanged.
              url = addDeviceToUrl(url);
            } else if (getIntent().getBooleanExtra(EXTRA_SHOW_EULA, false)) {
              url = app.getEula();
            } else if (getIntent().getBooleanExtra(EXTRA_SHOW_PRIVACY, false)) {
              url = app.getPrivacyPolicy();
            }
            // Empty or missing terms or privacy links, and intents with no show flag, fall back to
            // the default help address.
            if (TextUtils.isEmpty(url)) {
              // add default
              url = "https://help.calvotro.com/";
            }
            return url;
          } catch (RemoteException e) {
            e.printStackTrace();
          } catch (ServiceException e) {
            e.printStackTrace();
          } catch (BindingException e) {
            e.printStackTrace();
          } catch (ClientException e) {
            e.printStackTrace();
          }
          // Any connector failure also falls back to the default help address rather than leaving
          // the view blank.
          return "https://help.calvotro.com/";
        }

        @Override
        protected void onSafePostExecute(String url) {
          // Loads the resolved address, which also records it in webViewUrl.
          initWebView(url);
        }
      }.execute();
    }
    return super.onSetupComplete();
  }

  @Override
  public MenuBuilder createMenuBuilder() {
    return MenuBuilder.createDefaultFromClover(this, getClover());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the soft keyboard of whatever view holds focus, such as a form field in the page, when
    // the screen pauses.
    final View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Base intent naming this app's own package, so the lookup finds this app's links; without a
   * show flag it resolves to the default help page.
   */
  public static Intent createDefaultIntent(Context context) {
    Intent intent = new Intent(context, CommonWebViewActivity.class);
    intent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
    return intent;
  }

  public static Intent createDefaultIntentHelp(Context context) {
    return createDefaultIntentHelp(context, context.getString(R.string.menuHelpActivityTitle));
  }

  /**
   * Adds the title extra only when it is non-empty, leaving the activity's own title otherwise.
   */
  public static Intent createDefaultIntentHelp(Context context, String title) {
    Intent intent = createDefaultIntent(context);
    intent.putExtra(EXTRA_SHOW_SUPPORT, true);
    if (!TextUtils.isEmpty(title)) {
      intent.putExtra("com.calvotro.intent.extra.TITLE", title);
    }
    return intent;
  }

  public static Intent createDefaultIntentLegal(Context context) {
    Intent intent = createDefaultIntent(context);
    intent.putExtra(EXTRA_SHOW_EULA, true);
    intent.putExtra("com.calvotro.intent.extra.TITLE", context.getString(R.string.terms_of_service));
    return intent;
  }

  public static Intent createDefaultIntentPrivacy(Context context) {
    Intent intent = createDefaultIntent(context);
    intent.putExtra(EXTRA_SHOW_PRIVACY, true);
    intent.putExtra("com.calvotro.intent.extra.TITLE", context.getString(R.string.privacy_policy));
    return intent;
  }

  /**
   * Appends userDevice with the device model when the platform reports one: an address whose query
   * is x=1 becomes x=1&userDevice=mini on a mini. On other hardware the URL comes back only parsed
   * and rebuilt.
   */
  public static String addDeviceToUrl(String url) {
    Uri.Builder builder = Uri.parse(url).buildUpon();
    String device = null;

    if (Platform.isCloverStation()) {
      device = "station";
    } else if (Platform.isCloverMobile()){
      device = "mobile";
    } else if (Platform.isCloverMini()){
      device = "mini";
    }

    if (device != null) {
      builder.appendQueryParameter("userDevice", device);
    }

    return builder.build().toString();
  }
}
