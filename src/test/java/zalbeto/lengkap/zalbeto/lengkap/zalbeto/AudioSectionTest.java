package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The audio sections' jobs, each from the launcher, with stubs/ as the live station's server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioSectionTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> sections() {
		return List.of("Audio306230", "Audio306232");
	}

	private final String section;

	private AudioDevice device;

	private ActivityController<? extends Activity> screen;

	private Activity audio;

	public AudioSectionTest(String section) {
		this.section = section;
	}

	@Before
	public void setUp() throws IOException {
		device = new AudioDevice();
	}

	@After
	public void tearDown() {
		device.close();
	}

	/** Opens the audio section from the launcher, as a user would, and lets its playlist come. */
	private void open() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		DashboardActivityTest.tap(dashboard, dashboard.getString(dashboard.getResources()
				.getIdentifier(section + "_activity_title", "string", dashboard.getPackageName())));
		screen = Robolectric.buildActivity(screenClass(), shadowOf(dashboard).getNextStartedActivity()).setup();
		audio = screen.get();
		device.runServices();
	}

	private Class<? extends Activity> screenClass() {
		try {
			return Class.forName(AudioDevice.P + section).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private View row(int index) {
		RecyclerView list = audio.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		ShadowLooper.idleMainLooper();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(audio.getWindow().getDecorView(), id);
	}

	private void click(View view) {
		view.performClick();
		device.runServices();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void clickMenu(int id) {
		((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		device.runServices();
	}

	/** Long-presses a row and picks the item with the given title from its context menu. */
	private void pickFromContextMenu(int index, int title) {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (audio.getString(title).equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + audio.getString(title));
	}

	private View shownDialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void listShowsTheTracks() {
		open();
		assertEquals(4, ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Morning Chime", text(row(0), R.id.title));
		assertEquals("Three falling notes.", text(row(1), R.id.description));
		assertEquals("Loopback Radio", text(row(3), R.id.title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		click(row(1));
		assertEquals(AudioService.PlaybackState.Playing, device.player.getState());
		assertEquals("Evening Bells", device.player.getCurrentItem().title);
		assertEquals(View.VISIBLE, audio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, audio.findViewById(R.id.play).getVisibility());
		assertEquals("Evening Bells", shown(R.id.track_title));
		assertEquals("1:00", shown(R.id.time_total));
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals("0:05", shown(R.id.time_current));
	}

	@Test
	public void aTrackThatCannotPlayIsNamedInTheTitle() {
		open();
		click(row(1));
		device.player.onError(null, 1, 0);
		device.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, device.player.getState());
		assertEquals(audio.getString(R.string.unable_to_play_track, "Evening Bells"), shown(R.id.track_title));
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		open();
		click(row(0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		click(audio.findViewById(R.id.pause));
		assertEquals(AudioService.PlaybackState.Paused, device.player.getState());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
		click(audio.findViewById(R.id.play));
		assertEquals(AudioService.PlaybackState.Playing, device.player.getState());
		assertTrue(device.player.getPosition() >= 3000);
		click(audio.findViewById(R.id.next));
		assertEquals("Evening Bells", shown(R.id.track_title));
		click(audio.findViewById(R.id.prev));
		assertEquals("Morning Chime", device.player.getCurrentItem().title);
		clickMenu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, device.player.getState());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarMovesPlayback() {
		open();
		click(row(0));
		SeekBar bar = audio.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, device.player.getPosition());
		assertEquals("0:30", shown(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeAndAreKept() {
		open();
		click(audio.findViewById(R.id.indicator_shuffle));
		assertEquals(audio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(audio.findViewById(R.id.indicator_repeat));
		assertEquals(audio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(audio.findViewById(R.id.indicator_repeat));
		assertEquals(audio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		screen.pause().stop().destroy();
		device.runServices();

		open();
		assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
		click(row(0));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.player.getRepeatMode());
	}

	@Test
	public void shareSendsTheTrackText() {
		open();
		click(row(2));
		clickMenu(R.id.share);
		Intent sent = shadowOf(audio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Low Drone", sent.getStringExtra(Intent.EXTRA_TEXT));
		pickFromContextMenu(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Loopback Radio " + device.url("/live"),
				shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFetchesTheStationListAgain() {
		open();
		device.pages.put("/radio.pls", "[playlist]\nFile1=/live\nTitle1=Loopback Radio Two\n");
		((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
		device.runServices();
		assertEquals("Loopback Radio Two", text(row(3), R.id.title));
		assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		open();
		clickMenu(R.id.goto_current_track);
		assertEquals(audio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndTags() throws IOException {
		device.tag(section + "/chime.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loopback Players");
		device.tag(section + "/chime.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		pickFromContextMenu(0, R.string.audio_context_menu_track_info);
		device.runServices();
		assertEquals("Morning Chime", text(shownDialog(), R.id.title_text));
		assertEquals("The Loopback Players", text(shownDialog(), R.id.artist_text));
		assertEquals("2024", text(shownDialog(), R.id.year_text));
		assertEquals(View.GONE, shownDialog().findViewById(R.id.album_heading).getVisibility());
		assertEquals("Three rising notes.", text(shownDialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServerStatus() {
		open();
		pickFromContextMenu(3, R.string.audio_context_menu_track_info);
		device.runServices();
		assertEquals("Loopback Radio\n\nThe Loopback Morning Show", text(shownDialog(), R.id.title_text));
		assertEquals("The stream is on the air.\nListeners: 3 (7 unique)\nPeak listeners: 12\n"
				+ "Most listeners allowed: 100\nBitrate: 128 kbit/s", text(shownDialog(), R.id.shoutcast_text));
	}

	@Test
	public void liveStreamWithoutAStatusPageIsNotAskedAgain() {
		open();
		device.pages.put("/7.html", "<html><body>Not here</body></html>");
		pickFromContextMenu(3, R.string.audio_context_menu_track_info);
		device.runServices();
		assertEquals(View.GONE, shownDialog().findViewById(R.id.shoutcast_text).getVisibility());
		device.pages.remove("/7.html");
		pickFromContextMenu(3, R.string.audio_context_menu_track_info);
		device.runServices();
		assertEquals("Loopback Radio", text(shownDialog(), R.id.title_text));
		// Robolectric prepares a dialog only when it creates it, so the server's log tells.
		assertEquals(1, Collections.frequency(device.requests, "/7.html"));
	}

	@Test
	public void trackInfoLostOnTheWayEndsInAToast() {
		open();
		pickFromContextMenu(3, R.string.audio_context_menu_track_info);
		// The system saves the screen as the info comes in and later brings it back with its
		// progress dialog, which it shows again (under Robolectric, the test does that).
		Bundle saved = new Bundle();
		screen.saveInstanceState(saved);
		Activity restored = Robolectric.buildActivity(screenClass(), audio.getIntent()).setup(saved).get();
		restored.showDialog(3);
		device.runServices();
		assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSoundOnceAllowed() {
		open();
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) audio.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), audio.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
		// The user agrees, allows the app in the system settings, then grants the storage permission.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings;
		do {
			settings = shadowOf(audio).getNextStartedActivityForResult().intent;
		} while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), audio.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(audio).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest asked = shadowOf(audio).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(device.app).grantPermissions(asked.requestedPermissions);
		audio.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		device.runServices();
		pickFromContextMenu(1, R.string.audio_context_menu_notification_sound);
		device.runServices();
		pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
		device.runServices();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			assertEquals("content://media/external/audio/media/" + (i + 1),
					String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(audio, types[i])));
		}
	}
}
