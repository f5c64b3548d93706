/*
 * Runs a bundled HTML app inside a full-screen WebView and hides a splash image once a page has
 * loaded. onCreate sets up cookies and the WebView, installs CustomWebViewClient, and exposes
 * AndroidJS to page scripts as "AndroidInterface" before loading the start page.
 * CustomWebViewClient keeps bundled asset pages in the WebView and sends other links to external
 * apps, while the back key walks WebView history or asks whether to close. AndroidJS keeps an
 * acceptance flag and string values in the "kalk" shared preferences, so they persist across
 * launches.
 */
package pl.cytavan.dyslipidemie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

public class MainActivity extends Activity {
    /**
     * Covers the WebView at start and is hidden 900 ms after a page finishes loading.
     */
    private ImageView splash;

    private WebView webView;

    private static final String TAG = "Main";

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);

        // Must run before setContentView, otherwise Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        splash = findViewById(R.id.splash);
        webView = findViewById(R.id.web);

        // The CookieSyncManager instance must exist before getInstance is called on the next
        // lines, or getInstance throws IllegalStateException.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Each creation starts with an empty cache and history, so back navigation never reaches
        // pages from a previous session.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Registered before loadUrl so scripts on the very first page can already call
        // AndroidInterface.
        webView.addJavascriptInterface(new AndroidJS(), "AndroidInterface");

        // The setter only exists from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Swallow long clicks so no text selection / context menu appears
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {return true;}
        });

        webView.loadUrl("file:///android_asset/www/start-mobile.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    // Going back needs at least two earlier history entries. For example, with
                    // history start, index, calculator, the calculator page goes back to index. On
                    // the index page the URL test routes to the close dialog instead.
                    if (webView.canGoBackOrForward(-2) && !webView.getUrl().contains("index-mobile.html"))
                        webView.goBack();
                    else
                        new AlertDialog.Builder(this)
                            .setMessage("Czy na pewno zamknąć aplikację?")
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.finish();
                                }
                            })
                            .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).show();

                    // Consuming the key stops the default back handling from finishing the
                    // activity.
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private class CustomWebViewClient extends WebViewClient {
        // Bundled asset pages stay in the WebView; all other links open in an external app
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Asset URLs are loaded explicitly because the method returns true in every case,
            // which stops the WebView from loading anything on its own.
            if (url.startsWith("file:///android_asset/")) {
                view.loadUrl(url);
            } else {
                try {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // When no app can open the link, it is only logged and the page stays put.
                    Log.w(TAG, "no activity for " + url);
                }
            }

            return true;
        }

        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page; when it runs again, the splash simply stays GONE.
            new Handler().postDelayed(new Runnable() {
                public void run() {splash.setVisibility(View.GONE);}
            }, 900);
        }
    }

    public class AndroidJS {
        /**
         * Read once when AndroidJS is constructed in onCreate, and shared by every bridge method
         * below.
         */
        SharedPreferences prefs = MainActivity.this.getSharedPreferences("kalk", MODE_PRIVATE);

        @JavascriptInterface
        public boolean wasAccepted() {
            // Stays false until a page calls accept.
            return prefs.getBoolean("accept", false);
        }

        @JavascriptInterface
        public void accept() {
            prefs.edit().putBoolean("accept", true).commit();
        }

        @JavascriptInterface
        public void setCookie(String key, String value) {
            Log.d(TAG, "cookie " + key + " set: " + value);
            // The "cookie" prefix keeps these values apart from the "accept" flag; for example,
            // key "lang" is stored as "cookielang".
            prefs.edit().putString("cookie" + key, value).commit();
        }

        @JavascriptInterface
        public String getCookie(String key) {
            // A key that was never set comes back as an empty string rather than null.
            final String value = prefs.getString("cookie" + key, "");
            Log.d(TAG, "cookie " + key + " get: " + value);
            return value;
        }

        @JavascriptInterface
        public void openPdf(String pdfPath) {
            AssetsHelper.openPdfFromAssets(MainActivity.this, pdfPath);
        }
    }
}
