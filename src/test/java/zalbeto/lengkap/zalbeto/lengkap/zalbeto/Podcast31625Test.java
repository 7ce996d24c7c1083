package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Where the sixth podcast section's episode screen takes a path of its own. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31625Test {
    private AudioDevice device;

    @Before
    public void setUp() throws Exception {
        device = new AudioDevice();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** An episode whose file is on the device plays from there when Play is pressed on its screen. */
    @Test
    public void anEpisodeFileOnTheDevicePlaysFromItsScreen() throws Exception {
        device.pages.put("/podcast31625.xml", "<rss version=\"2.0\"><channel><title>Loopback Podcast Six</title>"
                + "<item><title>Kept on the phone</title><description>A saved tone.</description>"
                + "<enclosure url=\"file:///sdcard/Podcasts/tone.mp3\" length=\"2450\" type=\"audio/mpeg\"/>"
                + "</item></channel></rss>");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardActivityTest.tap(dashboard, dashboard.getString(R.string.Podcast31625_activity_title));
        Activity list = open(shadowOf(dashboard).getNextStartedActivity());
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episode = open(shadowOf(list).getNextStartedActivity());

        episode.findViewById(R.id.play).performClick();
        device.runServices();

        assertTrue(device.player.isPlaying());
        assertEquals("file:/sdcard/Podcasts/tone.mp3", device.player.getCurrentItem().uri);
        assertFalse(device.player.isStreaming());
    }

    private Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        device.runServices();
        return screen;
    }
}
