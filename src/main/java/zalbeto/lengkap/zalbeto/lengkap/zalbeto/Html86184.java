/*
 * Shows HTML content in a WebView inside an Android activity and sends links that leave the page
 * to other apps. onCreate sets up the WebView and installs two clients. ContentChromeClient
 * handles database quota and geolocation prompts. ContentWebViewClient routes links and drives the
 * loading indicator. The first page is chosen in this order: an asset path from the launch intent,
 * then saved state, then the URL in a string resource. A geolocation prompt that still needs
 * runtime permission stores its callback and origin in fields, and onRequestPermissionsResult with
 * request code 1 answers the prompt and clears them.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("unused")
public class Html86184 extends AndromoActivity {

    /**
     * Assigned in onCreate from the layout; onKeyDown and onSaveInstanceState use it without a
     * null check, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; every use checks for null because page callbacks can
     * fire before the menu exists.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityNavigation.getParentIndex only
     * while it is still -1.
     */
    int navigationParent = -1;
    private int pendingIndex = -1;
    /**
     * When true, sms/smsto links skip their own branch and other URLs that UriUtils says should
     * not load in the WebView go to an external browser; when false, ordinary links load inside
     * the WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can show the indicator
     * for a load that began before the menu was built.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and any grant in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings together in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private final static String[] locationPermissions = new String[]
            {   "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
    };
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the pending geolocation prompt; it is set only when the permissions are not yet
     * granted and a request or rationale dialog is about to follow.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    // calls the named no-argument WebView method through reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Guards calls made before onCreate has assigned the WebView; a missing method or a
        // failing call makes this a no-op.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused) {
            } catch (InvocationTargetException unused) {
            }
        }
    }

    /**
     * Loading is shown by expanding the refresh item's action view; onPageFinished collapses it
     * again.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html86184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps a parent index already set and resolves it only on the first pass.
        if (navigationParent == -1) {
            navigationParent = ActivityNavigation.getParentIndex(this);
        }

        setToolbarTitle(R.string.Html86184_activity_title);

        // Creating the sync manager here is required before CookieSyncManager.getInstance is used
        // in onPause, onResume and onPageFinished, which throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ContentChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path is built from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older
        // versions skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // SDK above 7 means API level 8 or later, where setPluginState is available.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works and pages are laid out in a wide viewport, first
        // shown zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false); // make sure zoom controls are disabled
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to an external viewer chosen by MIME type. If no activity matches,
        // the URL goes to LinkUtils.openInBrowser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    // Uses the WebView's context so the browser fallback opens from this activity.
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Starts empty; getStringExtra returns null when the extra is absent, which is why the
        // check below tests for both null and empty.
        String navigationPage = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            navigationPage = launchIntent.getStringExtra(
                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String page = "file:///android_asset/Html86184" + navigationPage;
            webView.loadUrl(page);
        } else {
            // A navigation page from the intent wins over saved history; saved state is restored
            // only when there is none.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html86184_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        final int adSlot = AdHelper.mode;
        AdHelper.init();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Looked up after inflating so the loading indicator has an item to expand.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed, so the indicator is shown here
        // to catch up.
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        // Back steps through the WebView history while there is any; only at the first page does
        // the key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // Returns true even when webView is null, so the refresh item never reaches the parent
            // handler.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: the WebView is paused through reflection and cookie syncing stops
        // until the activity returns.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Answers only a stored prompt; without one, the result falls through to the
                // parent as the existing note says.
                if (geolocationCallback != null && geolocationOrigin != null) {
                    boolean permissionsGranted = false;
                    // An empty result, as from an interrupted request, counts as denied, and any
                    // single denial denies, e.g. {GRANTED, DENIED} gives false.
                    if (grantResults.length > 0) {
                        permissionsGranted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                permissionsGranted = false;
                                break;
                            }
                        }
                    }
                    // The third argument false tells the WebView not to remember the decision, so
                    // the origin is asked again next time.
                    geolocationCallback.invoke(geolocationOrigin, permissionsGranted, false);
                    // Clearing both fields means later results with code 1 go to the parent
                    // handler.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                    break;
                }
                // without a pending geolocation request, falls through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved history is read back by restoreState in onCreate when no navigation page is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.webView1, since onCreate casts that view to WebView.
        setContentView(R.layout.webview_main);
    }

    private final class ContentChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                long estimatedDatabaseSize, long totalQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB allows a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {

            // With geolocation off, the origin is refused at once in the else branch.
            if (geolocationEnabled) {
                // Both fine and coarse permission must already be granted to allow the origin
                // without asking.
                if ((ContextCompat.checkSelfPermission(
                        Html86184.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(
                        Html86184.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so the dialog listeners or onRequestPermissionsResult
                    // can answer the same prompt later.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    // A rationale dialog appears when the system asks for one for either
                    // permission; OK requests the permissions, while Cancel or dismissing refuses
                    // the origin without a request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Html86184.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(
                            Html86184.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String permissionMessage = getString(
                                R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(
                                                        Html86184.this,
                                                        locationPermissions,
                                                        1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geolocationCallback.invoke(geolocationOrigin,
                                                        false, false);
                                                break;
                                        }
                                    }
                                };
                        DialogInterface.OnCancelListener onCancelListener =
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        geolocationCallback.invoke(geolocationOrigin, false,
                                                false);
                                    }
                                };
                        new android.support.v7.app.AlertDialog.Builder(Html86184.this)
                                .setMessage(permissionMessage)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        // Without a rationale, the system request is made directly and answered in
                        // onRequestPermissionsResult under code 1.
                        ActivityCompat.requestPermissions(Html86184.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class ContentWebViewClient extends WebViewClient {

        /**
         * Last URL routed or loaded; when an about:blank load arrives, it decides what to reopen
         * instead.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Clears the loading state, collapses the indicator and flushes cookies to storage
            // once the page is done.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
        }

        /**
         * Records the URI as lastUrl before launching; any exception from startActivity returns
         * false and shows the toast only when failMessageResId is non-zero.
         */
        private boolean startActivityForUri(String action, Uri uri, int failMessageResId) {
            boolean isHandled = true;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception unused) {
                isHandled = false;
                if (failMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageResId,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return isHandled;
        }

        /**
         * LinkUtils.createIntent builds the intent from the URI and its scheme; any failure
         * returns false and shows a fixed message.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            boolean isHandled = true;
            lastUrl = uri.toString();
            try {
                Intent intent = LinkUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception unused) {
                isHandled = false;
                Toast.makeText(getApplicationContext(),
                               R.string.no_app_found_to_open_url,
                               Toast.LENGTH_SHORT).show();
            }
            return isHandled;
        }

        /**
         * Returns true when the link was consumed and the WebView must not load it, and false to
         * let the WebView load it. Schemes are checked in a fixed order: app URIs, tel, sms/smsto,
         * mailto, geo, market, vnd.youtube, then all others. Each scheme branch returns true
         * whether or not the launch succeeded.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean isHandled = true;
            String scheme = uri.getScheme();
            String loadUrl = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!LinkUtils.openAppUri(Html86184.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)),
                                   Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                String phone = UriUtils.getPhoneNumber(uri);
                // The number is extracted and rebuilt into a new URI, and ACTION_DIAL opens the
                // dialer with the number filled in rather than placing the call.
                uri = UriNormalizer.parse(phone, 5432);
                startActivityForUri(
                        Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriNormalizer.normalize(uri, 5432);
                openIntentUri(uri, scheme);
            } else if ("mailto".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5418);
                startActivityForUri(
                        Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5418);
                startActivityForUri(
                        Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5432);
                startActivityForUri(
                        Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5383);
                startActivityForUri(
                        Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
            } else {
                if (useExternalHandler) {
                    String externalUrl = null;
                    Uri externalUri = null;
                    try {

                        // URIs the WebView should not load are normalized and opened in a browser;
                        // the rest return false so the WebView loads them itself.
                        if (!UriUtils.shouldLoadInWebView(uri)) {
                            externalUri = UriNormalizer.normalizeForExternal(uri);
                            externalUrl = externalUri.toString();
                            try {
                                LinkUtils.openInBrowser(view.getContext(), externalUrl);
                            } catch (ActivityNotFoundException unused) {
                                Toast.makeText(getApplicationContext(),
                                               R.string.no_app_found_to_open_url,
                                               Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = externalUrl;
                        } else {
                            isHandled = false;
                            lastUrl = loadUrl;
                        }

                    } catch (Exception unused) {
                        // The toast depends on how far the try got: a WebView-loadable URI shows
                        // its display text, a normalized external URI is shown if one was made,
                        // and otherwise the original URI is shown.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            Toast.makeText(getApplicationContext(),
                                           getString(R.string.failed_to_open_url,
                                                   UriUtils.toDisplayText(
                                                           UriUtils.getDisplayString(uri))),
                                           Toast.LENGTH_SHORT).show();
                            lastUrl = loadUrl;
                        } else if (externalUri != null) {
                            Toast.makeText(getApplicationContext(),
                                           getString(R.string.failed_to_open_url,
                                                   UriUtils.getDisplayString(externalUri)),
                                           Toast.LENGTH_SHORT).show();
                            lastUrl = externalUrl;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                           getString(R.string.failed_to_open_url,
                                                   UriUtils.getDisplayString(uri)),
                                           Toast.LENGTH_SHORT).show();
                            lastUrl = loadUrl;
                        }
                    }
                } else {
                    // This exact asset URL is always left to the WebView.
                    if ("file:///android_asset/webkit/".equals(loadUrl)) {
                        isHandled = false;
                    } else {
                        // about:blank is never shown. If the previous URL had one of the listed
                        // app schemes, it is sent through handleUrlLoading again; otherwise the
                        // WebView reloads it. For example, after a mailto link lastUrl holds that
                        // mailto URI, so the blank load reruns the mail handling.
                        if ("about:blank".equalsIgnoreCase(loadUrl)) {

                            Uri lastUri = Uri.parse(lastUrl);
                            boolean isAppScheme = false;
                            if (lastUri != null) {
                                String scheme2 = lastUri.getScheme();
                                isAppScheme = "andromo".equals(scheme2)
                                        || "tel".equals(scheme2)
                                        || "mailto".equals(scheme2)
                                        || "geo".equals(scheme2)
                                        || "market".equals(scheme2)
                                        || "vnd.youtube".equals(scheme2)
                                        || "sms".equals(scheme2)
                                        || "smsto".equals(scheme2);
                            }

                            if (isAppScheme) {
                                handleUrlLoading(view, lastUri);
                            } else {
                                view.loadUrl(lastUrl);
                            }
                        } else {
                            // Ordinary links, such as http pages in internal mode, load in the
                            // WebView and become lastUrl.
                            isHandled = false;
                            lastUrl = loadUrl;
                        }
                    }
                }
            }
            return isHandled;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // API 24 and later pass the request URL straight through; the older string overload
            // below also handles null and empty URLs.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isHandled = false;

            // A null or empty URL is consumed so the WebView loads nothing, and it is recorded as
            // lastUrl.
            if ((url == null) || url.equals("")) {
                isHandled = true;
                lastUrl = url;
            } else {
                isHandled = handleUrlLoading(view, Uri.parse(url));
            }
            return isHandled;
        }
    }

}
