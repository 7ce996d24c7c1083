/*
 * Runs each podcast section through the jobs a user does with it. open() starts the section from
 * the launcher and keeps its ActivityController, so tests can stop, recreate or restart the list.
 * After each action it calls device.runServices, so whatever the screen started is carried out
 * before the checks. Rows are read by laying the RecyclerView out at a fixed size, and context
 * menus are built and picked from by title, as a long press would. The device records each
 * requested path, so the count of feed fetches shows whether saved episodes were used instead.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The podcast sections' jobs, each from the launcher, with stubs/ as the feeds' server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastSectionTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> sections() {
        // Each name prefixes the section's resources, such as its title and track files, and the
        // files it saves, such as "_playlist.json".
        return List.of("Podcast31620", "Podcast31621", "Podcast31622", "Podcast31623", "Podcast31624", "Podcast31625");
    }

    private final String section;
    private AudioDevice device;
    private ActivityController<? extends Activity> controller;
    private Activity list;

    public PodcastSectionTest(String section) {
        this.section = section;
    }

    /**
     * Looks up a resource of the given type named section plus suffix. It returns 0 when there is
     * none, and the getString or getStringArray that follows then throws.
     */
    private int resource(String type, String suffix) {
        return device.app.getResources().getIdentifier(section + suffix, type, device.app.getPackageName());
    }

    @Before
    public void setUp() throws Exception {
        device = new AudioDevice();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** Opens the section from the launcher and lets the device run what it starts. */
    private void open() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardActivityTest.tap(dashboard, dashboard.getString(resource("string", "_activity_title")));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(screen(intent), intent).setup();
        list = controller.get();
        // Runs what the list asked for on opening, which includes the first feed fetch, before any
        // check.
        device.runServices();
    }

    private View row(int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A RecyclerView has no row views until it is measured and laid out. The asked-for
        // position must fit in the 480 by 1600 area, because a row off screen has no holder and
        // the call below would hit null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' titles, each with its state where it shows one. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount(); i++) {
            // An empty status adds nothing, so a row reads "Episode Two" alone or, with a status,
            // "Episode Two: Downloaded". Each row(i) call lays the list out again.
            rows.add(text(row(i), R.id.title) + (text(row(i), R.id.status_text).isEmpty() ? "" : ": " + text(row(i), R.id.status_text)));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row, or the episode screen's play button, and picks the context menu's item. */
    private void choose(Activity screen, View view, int title) {
        // createContextMenu fills the builder through the view's context menu listener, the same
        // path a long press takes. The matching item goes straight to the activity's
        // onContextItemSelected. If no title matches, the test fails and names the missing title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " in the context menu");
    }

    /**
     * Services run afterwards, so the chosen action has finished before the test checks its
     * effect.
     */
    private void choose(int position, int title) throws Exception {
        choose(list, row(position), title);
        device.runServices();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        device.runServices();
    }

    private void menu(Activity screen, int id) throws Exception {
        // clickMenuItem reports whether the activity handled the item, so an unhandled id fails
        // here.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        device.runServices();
    }

    private MenuItem toolbarItem(Activity screen, int id) {
        return screen.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(id);
    }

    private String playing() {
        // Asserts that playback is running, then returns the current item's URI for comparison
        // with device.url paths.
        assertTrue(device.player.isPlaying());
        return device.player.getCurrentItem().uri;
    }

    private static Class<? extends Activity> screen(Intent intent) throws ClassNotFoundException {
        // The class comes from the started intent's component, so whichever activity the app
        // started is the one built.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private Activity openEpisode(int position) throws Exception {
        // Clicking a row starts the episode screen. The list is paused and stopped, as it would be
        // when covered, before that screen is built from the started intent.
        row(position).performClick();
        controller.pause().stop();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(screen(intent), intent).setup().get();
        device.runServices();
        return episode;
    }

    /** The path of the section's feed on the stubs server. */
    private String feed() {
        // In a podcast section the first track file is the feed's address. Only its path is kept,
        // because requests are compared by path.
        return Uri.parse(device.app.getResources().getStringArray(resource("array", "_track_files"))[0]).getPath();
    }

    private long feedFetches() {
        // A count of 1 means the feed was fetched once, and 2 means it was fetched again.
        return device.requests.stream().filter(feed()::equals).count();
    }

    private String sharedText(Activity screen) {
        // The next started activity must be a SEND intent, and its text is what would be shared.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openingTheSectionFetchesTheFeedAndListsItsEpisodes() throws Exception {
        open();

        // Opening fetches the feed once, and each row shows "Not downloaded" before any download.
        assertEquals(1, feedFetches());
        assertEquals(List.of("Episode Three: Not downloaded", "Episode Two: Not downloaded",
                "Episode One: Not downloaded"), rows());
    }

    /** Opening the section again takes the episodes saved last time, while they are a day old at most. */
    @Test
    public void openingItAgainListsTheSavedEpisodesWithoutFetching() throws Exception {
        open();
        // Destroying the list and running services before the next open lets the episodes be
        // written to the section's playlist file.
        controller.pause().stop().destroy();
        device.runServices();

        open();
        // The count is still 1, so the second open took the episodes from the saved file.
        assertEquals(1, feedFetches());
        assertEquals(3, rows().size());
        // the saved file keeps each episode's date and duration
        View screen = openEpisode(1).getWindow().getDecorView();
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("0:03", text(screen, R.id.time_total));

        controller.pause().stop().destroy();
        device.runServices();
        // the saved file written 25 hours ago
        Path saved = new File(device.app.getFilesDir(), section + "_playlist.json").toPath();
        JSONObject file = new JSONObject(new String(Files.readAllBytes(saved), "UTF-8"));
        // Only the timestamp is moved back, by 25 * 3600000 ms, so the file's age alone makes the
        // third open fetch. The count then rises to 2.
        Files.write(saved, file.put("timestamp", file.getLong("timestamp") - 25 * 3600000L).toString().getBytes("UTF-8"));
        open();
        assertEquals(2, feedFetches());
        assertEquals(3, rows().size());
    }

    /** A recreated list turns its refresh spinner for the manager's expansion, not for its load. */
    @Test
    public void theSpinnerTurnsAgainForAnExpansionOnly() throws Exception {
        open();
        // The manager's status is written straight into its SharedPreferences, and the list is
        // recreated so it reads that status on start. Idling the main looper lets posted UI work
        // finish before the spinner is checked.
        SharedPreferences manager = list.getSharedPreferences(
                AudioDevice.P + section + ".PlaylistManager", Context.MODE_PRIVATE);

        manager.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        list = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toolbarItem(list, R.id.refresh).isActionViewExpanded());

        manager.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        list = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbarItem(list, R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        open();

        // The spinner turns as soon as refresh is picked and stops once runServices has finished
        // the fetch.
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertTrue(toolbarItem(list, R.id.refresh).isActionViewExpanded());
        device.runServices();

        assertEquals(2, feedFetches());
        assertFalse(toolbarItem(list, R.id.refresh).isActionViewExpanded());
        assertEquals(3, rows().size());
    }

    @Test
    public void theControlsAndTheContextMenuPlayAnEpisode() throws Exception {
        open();

        // Stream on row 0 plays the first listed file, episode3.mp3, without caching it. Next and
        // prev then move one row down and back up.
        choose(0, R.string.audio_context_menu_stream);
        assertEquals(device.url("/episode3.mp3"), playing());
        assertTrue(device.player.isStreaming());
        click(list, R.id.next);
        assertEquals(device.url("/episode2.mp3"), playing());
        click(list, R.id.prev);
        assertEquals(device.url("/episode3.mp3"), playing());
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(device.player.isPaused());
        click(list, R.id.play);
        assertEquals(device.url("/episode3.mp3"), playing());
        // A second of main-looper time lets playback advance, so the position must be above 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(device.player.getPosition() > 0);
        // the controls' elapsed time follows the player's seeks
        device.player.seekTo(2000);
        device.runServices();
        assertEquals("0:02", text(list.getWindow().getDecorView(), R.id.time_current));
        // Rewind sets the player's position to 0 and the elapsed time to "0:00".
        choose(0, R.string.audio_context_menu_rewind);
        assertEquals(0, device.player.getPosition());
        assertEquals("0:00", text(list.getWindow().getDecorView(), R.id.time_current));
        choose(0, R.string.audio_context_menu_stop);
        assertTrue(device.player.isStopped());
    }

    @Test
    public void downloadsWorkFromTheContextMenuAndTheRowsShowTheirState() throws Exception {
        open();
        String url = device.url("/episode2.mp3");

        // Download on row 1 writes the file at the cache's path for its URL. Delete removes the
        // file, clears the row's status and shows a toast.
        choose(1, R.string.audio_context_menu_download);
        File file = new File(device.cache.getFilePath(url));
        assertTrue(file.exists());
        assertEquals("Episode Two: Downloaded", rows().get(1));
        choose(1, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals("Episode Two", rows().get(1));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        device.slow.add("/episode1.mp3");
        choose(list, row(2), R.string.audio_context_menu_download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode One: Waiting to download", rows().get(2));
        Thread[] download = new Thread[1];
        // The download task gets its own thread for this one runServices, so the test can watch it
        // run and cancel it. The executor is then set back to running tasks in place.
        ShadowPausedAsyncTask.overrideExecutor(task -> (download[0] = new Thread(task)).start());
        device.runServices();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        while (!device.requests.contains("/episode1.mp3")) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode One: Downloading", rows().get(2));
        // Cancel is picked while the thread runs. Joining the thread before the last runServices
        // lets the cancelled result reach the row.
        choose(list, row(2), R.string.audio_context_menu_cancel_download);
        device.runServices();
        download[0].join();
        device.runServices();
        assertEquals("Episode One: Download cancelled", rows().get(2));
    }

    @Test
    public void aDownloadedEpisodePlaysFromTheCache() throws Exception {
        open();

        // Download and play must end with the cached copy playing, not a stream.
        choose(0, R.string.audio_context_menu_download_and_play);

        assertEquals(device.url("/episode3.mp3"), playing());
        assertTrue(device.player.isCached());
        assertFalse(device.player.isStreaming());
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysPausesAndSeeksIt() throws Exception {
        open();
        Activity episode = openEpisode(1);
        View screen = episode.getWindow().getDecorView();

        assertEquals("Episode Two", text(screen, R.id.title_text));
        assertEquals("A middle tone.", text(screen, R.id.description_text));
        // "2 of 3" is the row's place counted from 1, so row 1 is the second of three. Times show
        // minutes and seconds.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("0:03", text(screen, R.id.time_total));

        click(episode, R.id.play);
        assertEquals(device.url("/episode2.mp3"), playing());
        assertTrue(device.player.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        click(episode, R.id.pause);
        assertTrue(device.player.isPaused());
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // The seek bar's listener is called as if the user dragged it to 1500 ms. The player moves
        // there, and the time reads "0:01" because partial seconds are dropped.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        device.runServices();
        assertEquals(1500, device.player.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // played again from the list, it starts where it was left
        menu(episode, R.id.stop);
        // Restarting the list brings it to the front again. Streaming row 1 again must then resume
        // at or past the seek point.
        controller.restart().resume();
        device.runServices();
        choose(1, R.string.audio_context_menu_stream);
        assertTrue(device.player.getPosition() >= 1500);
    }

    /** An episode whose file is on the device plays from there when Play is pressed on its screen. */
    @Test
    public void anEpisodeFileOnTheDevicePlaysFromItsScreen() throws Exception {
        // Before opening, the feed is replaced with one episode whose enclosure is a file: URL.
        // The player takes it in the single-slash "file:/" form and does not stream it.
        device.pages.put(feed(), "<rss version=\"2.0\"><channel><item><title>Kept on the phone</title>"
                + "<enclosure url=\"file:///sdcard/Podcasts/tone.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        open();
        Activity episode = openEpisode(0);

        click(episode, R.id.play);

        assertEquals("file:/sdcard/Podcasts/tone.mp3", playing());
        assertFalse(device.player.isStreaming());
    }

    /** The episode's time blinks while it is paused, and stays on while it plays. */
    @Test
    public void theTimeBlinksWhileTheEpisodeIsPaused() throws Exception {
        open();
        Activity episode = openEpisode(0);
        View time = episode.findViewById(R.id.time_current);

        click(episode, R.id.play);
        // Each of the three samples follows 500 ms of main-looper time. While playing, every
        // sample is visible; after a pause, at least one sample is hidden.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), blinks(time));
        click(episode, R.id.pause);
        assertTrue(blinks(time).contains(View.INVISIBLE));
    }

    private static List<Integer> blinks(View view) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(view.getVisibility());
        }
        return shown;
    }

    @Test
    public void theEpisodeScreenDownloadsDeletesSharesAndGoesToTheCurrentTrack() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_stream);
        Activity episode = openEpisode(1);
        View screen = episode.getWindow().getDecorView();
        // The file is the cache's path for episode2's URL, which the episode screen's download and
        // delete act on.
        File file = new File(device.cache.makeFilePath(device.url("/episode2.mp3")));

        menu(episode, R.id.download);
        assertTrue(file.exists());
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(toolbarItem(episode, R.id.delete).isVisible());
        menu(episode, R.id.delete);
        assertFalse(file.exists());
        assertEquals("Deleted", text(screen, R.id.status_text));
        menu(episode, R.id.share);
        String shared = sharedText(episode);
        assertTrue(shared, shared.startsWith("Listening to Episode Two (") && shared.endsWith(device.url("/episode2.mp3")));
        // The screen shows episode two while episode three plays. goto_current_track switches the
        // screen to the playing episode, "1 of 3".
        menu(episode, R.id.goto_current_track);
        assertEquals("Episode Three", text(screen, R.id.title_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));
    }

    @Test
    public void theListSetsTheRepeatModeAndSharesTheEpisode() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_stream);

        // The menu sets each repeat mode on the player in turn and leaves it at OFF, so the
        // button's cycle below starts from OFF.
        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.player.getRepeatMode());
        menu(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());
        menu(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, device.player.getRepeatMode());
        // the repeat button goes round the three modes
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.player.getRepeatMode());
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, device.player.getRepeatMode());
        // Sharing from the list gives the playing episode's title and URL with no date, unlike the
        // share in a row's context menu.
        menu(list, R.id.share);
        assertEquals("Listening to Episode Three " + device.url("/episode3.mp3"), sharedText(list));
    }

    /** Share in a row's context menu gives the episode's title, its date in brackets and its file. */
    @Test
    public void theContextMenuSharesTheEpisodeWithItsDate() throws Exception {
        open();

        choose(1, R.string.audio_context_menu_share);
        String shared = sharedText(list);
        assertTrue(shared, shared.startsWith("Listening to Episode Two (") && shared.endsWith(") " + device.url("/episode2.mp3")));
    }

    @Test
    public void thePlayModeChosenInTheOptionsIsTheOnePlayUses() throws Exception {
        open();

        // The options screen is built from the intent the list started. Once DOWNLOAD is set there
        // and the screen is closed, Play on an episode screen must download the episode and play
        // it from the cache.
        menu(list, R.id.preferences);
        Intent options = shadowOf(list).getNextStartedActivity();
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(PodcastPreferences.class, options).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.get()
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayMode.DOWNLOAD.name());
        preferences.pause().stop().destroy();
        Activity episode = openEpisode(0);
        click(episode, R.id.play);

        assertEquals(device.url("/episode3.mp3"), playing());
        assertTrue(device.player.isCached());
    }
}
