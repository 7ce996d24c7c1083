/*
 * Hosts a WebView that shows a page from the app's assets or from a configured address, and routes
 * links and downloads that the page should not load itself to other apps. onCreate configures the
 * WebView and picks the first page: a navigation extra, then the saved WebView state, then the
 * default content string. The inner UrlClient decides, for each navigation, whether the WebView
 * loads the URL or an Intent handles it, and records the URL in lastUrl for later about:blank
 * handling. ChromeClient and onRequestPermissionsResult share pendingCallback and pendingOrigin to
 * answer a page's geolocation request once the runtime permission result arrives. The refresh menu
 * item mirrors the loading flag that page start and finish events set.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

/** This shows a web page (including HTML/JS/files) stored in the assets directory, or loads an external URL */
public class Html86155 extends AndromoActivity
{
    /**
     * Both location permissions are always requested together under request code 1, and
     * onRequestPermissionsResult grants the page access only when every one of them is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    MenuItem refreshItem;
    WebView webView;

    /**
     * -1 marks "not yet resolved"; onCreate asks ActivityNavigation for the index only while it
     * still holds -1.
     */
    int parentIndex = -1;


    private int pendingIndex = -1;

    private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate at once; on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;


    /**
     * Holds a page's geolocation request while a permission prompt is outstanding; ChromeClient
     * sets both fields, and onRequestPermissionsResult answers the callback and then clears both.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it. If the method is missing
     * or the call throws, the exception is swallowed and nothing happens; with no WebView yet, the
     * call is a no-op.
     */
    private void callWebViewMethod(String name)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // This will occur if an older version of Android has no such methods.
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html86155_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (parentIndex == -1) {
            parentIndex = ActivityNavigation.getParentIndex(this);
        }

        setToolbarTitle(R.string.Html86155_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, because getInstance throws IllegalStateException when no instance has
        // been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // WebView geolocation stays off unless this flag is true; ChromeClient checks the same
        // flag before asking for the runtime permission.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package a.b gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting only exist from API 21, so older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved here; each one becomes an ACTION_VIEW Intent carrying the
        // server's MIME type. If no app accepts that type, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ae) {
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navToPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navToPage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is absent, so both null and an empty string
        // fall through to state restore or the default page.
        if (navToPage != null && !navToPage.equals("")) {
            String url = "file:///android_asset/Html86155" + navToPage;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html86155_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        int adMode = AdHelper.mode;
        AdHelper.init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the options menu from the XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after onPageStarted has already fired. The loading flag lets the
        // indicator still appear in that case, because startRefreshIndicator had no item to expand
        // at that time.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /** This method overrides the similar method in the base activity class. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        // Back first walks the WebView's own history; only when there is nothing to go back to
        // does the activity's normal back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Handle item selection
        switch (itemId) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload reports through onPageStarted and onPageFinished, so the refresh
                    // indicator expands and collapses by itself.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {

        super.onPause();

        // Invoked by name so the WebView's own pause runs without a compile-time call; it is
        // paired with the "onResume" call in onResume.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Code 1 is the request code that ChromeClient passes to requestPermissions, so only
        // location requests take this branch.
        switch (requestCode) {
            case 1: {
                if (pendingCallback != null && pendingOrigin != null) {
                    boolean granted = false;
                    // An empty result array, as for a cancelled request, leaves granted false.
                    // With results {GRANTED, DENIED}, the loop sets granted back to false at the
                    // second entry and stops.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int i = 0; i < grantResults.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The last argument false tells the WebView not to remember the decision, so
                    // the origin is asked again on its next request.
                    pendingCallback.invoke(pendingOrigin, granted, false);
                    pendingCallback = null;
                    pendingOrigin = null;
                } else {
                    // With no pending geolocation request, code 1 is passed on to the base
                    // activity unchanged.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the same bundle, and onCreate restores it only when no
        // navigation extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {

        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * The item is null until onCreateOptionsMenu runs; calls before that do nothing, and
     * onCreateOptionsMenu catches up using the loading flag.
     */
    protected final void startRefreshIndicator()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Supplies storage quota growth and the runtime permission handling for page geolocation
     * requests.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each time a page exceeds its quota, the quota becomes twice the estimated size: an
            // estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
        {
            // Access is granted straight away only when both location permissions are already
            // held. Otherwise the request is parked in the pending fields and answered later by
            // the dialog listeners or by onRequestPermissionsResult.
            if (Html86155.this.geolocationEnabled) {
                // Check for permission
                if (ActivityCompat.checkSelfPermission(Html86155.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(Html86155.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Need some kind of permission
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // If the system says a rationale should be shown, a dialog explains the
                    // request first; otherwise the permission prompt opens at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html86155.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html86155.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Explain to the user why we need the location
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system permission request, whose answer reaches
                                // onRequestPermissionsResult. Cancel denies the page right away
                                // without asking the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html86155.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with back,
                                // is treated as a denial.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html86155.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No explanation needed, request the permission directly
                        ActivityCompat.requestPermissions(Html86155.this, locationPermissions, 1);
                    }
                } else {
                    // Already have permission
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation turned off, every page request is refused without any prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it,
     * recording the result in lastUrl.
     */
    private final class UrlClient extends WebViewClient
    {
        /**
         * Last URL loaded or handed off. It is used when an about:blank navigation arrives, either
         * to re-dispatch that URL or to reload it.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the attempt, so it changes even when no app can open the URI.
         * Any exception shows a toast and returns false.
         */
        private boolean openUriWithApp(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try {
                Intent intent = LinkUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // This will happen if there is no app registered to handle the associated URI.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is handled here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app URIs, tel, sms/smsto (only
         * when not opening externally), mailto, geo, market, vnd.youtube, then everything else.
         */
        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            boolean result = true;
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                // URIs meant to be opened by another app
                if (! LinkUtils.openAppUri(Html86155.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                String phoneNumber = UriUtils.getPhoneNumber(uri);
                // The number taken from the URI is rebuilt into a new URI and sent with
                // ACTION_DIAL, which opens the dialer without placing the call.
                Uri phoneUri = UriNormalizer.parse(phoneNumber, 5432);
                startActivityForUri(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
            } else if ((! openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // When openExternally is set, sms links skip this branch and fall through to the
                // external-browser handling below.
                Uri smsUri = UriNormalizer.normalize(uri, 5432);
                openUriWithApp(smsUri, scheme);
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = UriNormalizer.normalize(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                Uri mapUri = UriNormalizer.normalize(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriNormalizer.normalize(uri, 5432);
                startActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriNormalizer.normalize(uri, 5383);
                startActivityForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            } else {
                // Decides, via UriUtils.shouldLoadInWebView, between handing the URI to a browser
                // (result stays true) and letting the WebView load it (result false).
                if (openExternally) {
                    Uri uriToOpen = null;
                    String uriToOpenString = null;
                    try {
                        if (! UriUtils.shouldLoadInWebView(uri)) {
                            uriToOpen = UriNormalizer.normalizeForExternal(uri);
                            uriToOpenString = uriToOpen.toString();
                            try {
                                LinkUtils.openInBrowser(view.getContext(), uriToOpenString);
                            } catch (ActivityNotFoundException ae) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = uriToOpenString;
                        } else {
                            // Let the WebView load it
                            lastUrl = uriString;
                            result = false;
                        }
                    } catch (Exception e) {
                        // The message uses the most specific URI available at the point of
                        // failure: the original URI when it belongs in the WebView, the normalized
                        // one if normalization succeeded, else the original. The result stays
                        // true, so the WebView does not load it.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        } else if (uriToOpen != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uriToOpen)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriToOpenString;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        }
                    }
                } else {
                    // This exact internal asset URL is always passed through to the WebView.
                    if ("file:///android_asset/webkit/".equals(uriString)) {
                        result = false;
                    } else if ("about:blank".equalsIgnoreCase(uriString)) {
                        // A blank page following a handed-off URL is resolved through lastUrl. If
                        // lastUrl's scheme is one of those listed, it is dispatched again; for
                        // example, lastUrl "mailto:x" runs the mailto branch once more. Otherwise
                        // lastUrl is reloaded. Either way about:blank itself is not loaded,
                        // because result stays true and the recursive call's result is ignored.
                        Uri aboutUri = Uri.parse(lastUrl);
                        boolean processAbout = false;
                        if (aboutUri != null) {
                            String aboutUriScheme = aboutUri.getScheme();
                            processAbout = "andromo".equals(aboutUriScheme) || "tel".equals(aboutUriScheme) || "mailto".equals(aboutUriScheme) || "geo".equals(aboutUriScheme) || "market".equals(aboutUriScheme) || "vnd.youtube".equals(aboutUriScheme) || "sms".equals(aboutUriScheme) || "smsto".equals(aboutUriScheme);
                        }
                        if (processAbout) {
                            // possible Andromo action in about:blank URL
                            handleUrlLoading(view, aboutUri);
                        } else {
                            // reload the last URL instead of the blank page
                            view.loadUrl(lastUrl);
                        }
                    } else {
                        // An ordinary URL is recorded and loaded by the WebView itself.
                        lastUrl = uriString;
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * lastUrl is set before the attempt, as in openUriWithApp. A toastResourceId of 0 makes
         * failure silent, and any exception from startActivity returns false.
         */
        private boolean startActivityForUri(String action, Uri uri, int toastResourceId)
        {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // This will happen if there is no app registered to handle the associated URI.
                if (toastResourceId != 0) {
                    Toast.makeText(getApplicationContext(), toastResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clearing the flag stops onCreateOptionsMenu from re-expanding the indicator. The
            // sync pushes cookies collected during the page load to storage.
            loading = false;
            if (Html86155.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html86155.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag is set before the indicator call so that a menu created later can still
            // show loading.
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int code, String message, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and above; older systems call the String overload below, and both end in
         * handleUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean result = true;
            // A null or empty URL is blocked by returning true, and lastUrl takes that value.
            if (url != null && ! url.equals("")) {
                Uri uri = Uri.parse(url);
                result = handleUrlLoading(view, uri);
            } else {
                lastUrl = url;
            }
            return result;
        }
    }
}
