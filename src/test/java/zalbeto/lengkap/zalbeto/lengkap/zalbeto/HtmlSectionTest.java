/*
 * Runs the same checks on each web page section that sections() names. setUp opens the section
 * through the launcher's tile, builds the activity from the intent the dashboard started, and
 * keeps the screen's WebView. Each test reads what the WebView loaded, reloaded or went back to
 * through Robolectric's shadow. Tests also call the installed WebViewClient directly to see how it
 * routes each kind of link. String resources are found by joining the section name to a suffix, so
 * every section needs resources with that prefix.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The web page sections' jobs, each from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlSectionTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> sections() {
        // Each name serves three purposes: it is the label in test names, the simple class name of
        // the section's activity, and the prefix of its string resources. screenClass() and
        // string() both rely on this.
        return List.of("Html86155", "Html86184");
    }

    private final String section;
    private AppCompatActivity screen;
    private WebView webView;

    public HtmlSectionTest(String section) {
        this.section = section;
    }

    /** Opens the web page section from the launcher, as a user would. */
    @Before
    public void setUp() {
        // With checkActivities(true), starting an activity the manifest does not declare throws.
        // The launcher's intent must therefore name a real screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The tile is found by the section's own title text, so the launcher must show exactly
        // that string.
        DashboardActivityTest.tap(dashboard, dashboard.getString(string("_activity_title")));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The screen is built from the intent the launcher started, so it receives whatever extras
        // the launcher put on it.
        screen = Robolectric.buildActivity(screenClass(), intent).setup().get();
        webView = screen.findViewById(R.id.webView1);
    }

    @Test
    public void loadsThePageShippedInTheAssets() throws Exception {
        String url = screen.getString(string("_webview_content"));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        screen.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void refreshReloadsThePage() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void refreshSpinsWhileAPageLoads() {
        // Calling the client's callbacks by hand stands in for a real page load. The refresh
        // item's expanded action view is what shows the spinner.
        client().onPageStarted(webView, "http://127.0.0.1/next.html", null);
        assertTrue(refreshItem().isActionViewExpanded());
        client().onPageFinished(webView, "http://127.0.0.1/next.html");
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void backStepsThroughThePagesBeforeLeaving() {
        // Two history entries let the WebView go back exactly once. The first Back goes back a
        // page and leaves the screen open. The second Back has nothing to go back to, so it
        // finishes the screen.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/next.html");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void telLinkOpensTheDialer() {
        // tel links use ACTION_DIAL and the other schemes use ACTION_VIEW. Each scheme has its own
        // no-app message, except sms and vnd.youtube, which share one.
        assertLinkOpens("tel:+15550100", Intent.ACTION_DIAL, R.string.dialer_not_available);
    }

    @Test
    public void smsLinkOpensAMessagingApp() {
        assertLinkOpens("sms:+15550100", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url);
    }

    @Test
    public void mailtoLinkOpensAnEmailApp() {
        assertLinkOpens("mailto:someone@example.com", Intent.ACTION_VIEW, R.string.no_email_clients_configured);
    }

    @Test
    public void marketLinkOpensTheStore() {
        assertLinkOpens("market://details?id=x", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link);
    }

    @Test
    public void geoLinkOpensAMap() {
        assertLinkOpens("geo:0,0?q=x", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location);
    }

    @Test
    public void youtubeLinkOpensAVideoApp() {
        assertLinkOpens("vnd.youtube:x", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url);
    }

    @Test
    public void httpLinkStaysInTheWebView() {
        // Returning false leaves http loading to the WebView itself, and no activity may be
        // started.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/next.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void appLinkOpensTheSectionAtItsPage() {
        assertTrue(client().shouldOverrideUrlLoading(webView, "andromo://" + section + "/index.html"));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(screenClass(), intent).setup().get();
        assertEquals("file:///android_asset/" + section + "/index.html",
                shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The action bar must show the up arrow. Pressing home must start the launcher and finish
        // this screen.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Looks up a string named section plus suffix, for example "Html86155_activity_title".
     * getIdentifier returns 0 when there is no such resource, and getString(0) then throws, so a
     * missing resource fails the test.
     */
    private int string(String suffix) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(section + suffix, "string", app.getPackageName());
    }

    /**
     * Loads the section's activity from the app's package by name. A missing class becomes an
     * AssertionError, which counts as a test failure.
     */
    private Class<? extends AppCompatActivity> screenClass() {
        try {
            return Class.forName("zalbeto.lengkap.zalbeto.lengkap.zalbeto." + section).asSubclass(AppCompatActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private MenuItem refreshItem() {
        // The refresh item is read from the toolbar's own menu, because that is where its spinner
        // action view lives.
        return screen.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.refresh);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private void pressBack() {
        // A Back press is a key down followed by a key up. The activity acts on the up only after
        // it has tracked the down, so sending either one alone does nothing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** With no app for the link a toast says so; with one, the link starts it and stays out of the page. */
    private void assertLinkOpens(String url, String action, int noAppMessage) {
        // First pass, with no app yet for the scheme: the client must still claim the link by
        // returning true, and it must toast that scheme's no-app message.
        assertTrue(client().shouldOverrideUrlLoading(webView, url));
        assertEquals(screen.getString(noAppMessage), ShadowToast.getTextOfLatestToast());

        String scheme = url.substring(0, url.indexOf(':'));
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(viewer);
        // An implicit start resolves only to an activity whose filter matches the action, the
        // DEFAULT category and the data scheme, so the filter sets all three.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // Second pass: the same link now resolves to the viewer. The client must start an activity
        // carrying the link's action and the link as its data.
        assertTrue(client().shouldOverrideUrlLoading(webView, url));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(action, started.getAction());
        // Uri.decode lets the link match even if the intent's data holds it percent-encoded.
        assertEquals(url, Uri.decode(started.getData().toString()));
    }
}
