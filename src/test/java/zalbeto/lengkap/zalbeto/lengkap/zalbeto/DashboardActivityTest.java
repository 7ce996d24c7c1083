/*
 * Checks that each store-link entry on the launcher opens the store app when a market viewer
 * exists, and the web page when only a browser does. With checkActivities on, Robolectric fails
 * any start that no registered activity resolves. So the fake viewers that addViewer registers
 * decide which intent can succeed. tap is also used by AudioScreen to reach the audio sections.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The launcher, and its store link entries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Each name is the prefix of that entry's title and sublink string resources.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> storeLinks() {
        return List.of("Market243905", "Market244379");
    }

    private final String storeLink;
    private DashboardActivity dashboard;

    public DashboardActivityTest(String storeLink) {
        this.storeLink = storeLink;
    }

    /**
     * Looks the string up by the name link plus suffix, since the resource differs for each
     * parameter.
     */
    private String string(String suffix) {
        return dashboard.getString(dashboard.getResources().getIdentifier(storeLink + suffix, "string", dashboard.getPackageName()));
    }

    @Before
    public void setUp() {
        // Without this, a start would be recorded even when nothing could handle it, and the
        // fallback could not be seen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** Taps the launcher entry with the given title, as a user would. */
    static void tap(DashboardActivity dashboard, String title) {
        ListView sections = dashboard.findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            // Matches the item's title exactly; the click passes a null view and uses the position
            // as the id.
            if (title.equals(sections.getItemAtPosition(i))) {
                sections.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no section " + title);
    }

    private void addViewer(String scheme) {
        ShadowPackageManager pm = shadowOf(dashboard.getPackageManager());
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        pm.addActivityIfNotPresent(viewer);
        // The default category is needed for an implicit startActivity to resolve to the viewer.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeEntryOpensTheStoreApp() throws Exception {
        addViewer("market");
        addViewer("http");
        tap(dashboard, string("_title"));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://" + string("_sublink")),
                started.getData());
    }

    @Test
    public void storeEntryFallsBackToTheWebPage() throws Exception {
        addViewer("http");
        // With only an http viewer, the market link cannot start, and the launcher starts the
        // store's web address with the same sublink.
        tap(dashboard, string("_title"));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/"
                + string("_sublink")), started.getData());
    }
}
