/*
 * Drives the player from the screens of the two sections that carry player code of their own. Each
 * test opens the section from the launcher through AudioScreen, then acts on rows, buttons and
 * menu items. After each action AudioScreen runs the services the screen started, so the
 * assertions can read the shared AudioService held by AudioDevice as soon as the action returns.
 * Every track lasts a minute on the shadow media player, and that fixes the times the tests
 * expect. The ringtone test also relies on the device's media store, which numbers its inserts
 * from 1.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio player's jobs, each from the launcher, on the sections whose screens have the player
 * code of their own (the other audio sections run Audio306230's).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest extends AudioScreen {

	/**
	 * Each name is a section's class name under AudioDevice.P and the prefix of its resources, and
	 * every test runs once per name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> sections() {
		return List.of("Audio306230", "Audio306232");
	}

	public AudioPlayerTest(String section) {
		super(section);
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
		// AudioDevice gives every source 60000 ms, which the screen shows as 1:00.
		assertEquals("1:00", shown(R.id.time_total));
		// After 5500 ms of looper time the clock reads 0:05, so the shown time drops the
		// part-second rather than rounding it up.
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals("0:05", shown(R.id.time_current));
	}

	@Test
	public void aTrackThatCannotPlayIsNamedInTheTitle() {
		open();
		click(row(1));
		// Calls the service's error callback by hand to act as a failed play. runServices then
		// delivers what that started before the title is read.
		device.player.onError(null, 1, 0);
		device.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, device.player.getState());
		assertEquals(audio.getString(R.string.unable_to_play_track, "Evening Bells"), shown(R.id.track_title));
	}

	@Test
	public void pausePlayNextPreviousAndStop() {
		open();
		click(row(0));
		// The track plays for three seconds before the pause, so the resume can be checked to keep
		// the position rather than restart at 0.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		click(audio.findViewById(R.id.pause));
		assertEquals(AudioService.PlaybackState.Paused, device.player.getState());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
		click(audio.findViewById(R.id.play));
		assertEquals(AudioService.PlaybackState.Playing, device.player.getState());
		assertTrue(device.player.getPosition() >= 3000);
		// Row 0 is "Morning Chime" and row 1 is "Evening Bells", so next moves one row down and
		// prev comes back to the first.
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
		// fromUser is true, as for a drag. Progress is in milliseconds, so 30000 puts the player
		// at half a minute and the clock at 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		// Lets the work the listener posted run before the position is read.
		ShadowLooper.idleMainLooper();
		assertEquals(30000, device.player.getPosition());
		assertEquals("0:30", shown(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeAndAreKept() {
		open();
		click(audio.findViewById(R.id.indicator_shuffle));
		assertEquals(audio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Repeat steps on each click: the first click asks to repeat the current song, the second
		// to repeat all songs.
		click(audio.findViewById(R.id.indicator_repeat));
		assertEquals(audio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(audio.findViewById(R.id.indicator_repeat));
		assertEquals(audio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// Tearing the screen down and running services checks that both modes outlive the screen.
		// They must come back on the next open, both in its menu and in the player once a track
		// plays.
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
		// Row 2 is "Low Drone", and the share text is "Listening to " followed by the title.
		Intent sent = shadowOf(audio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Low Drone", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Row 3 is the live station, so its share text ends with its stream address on the
		// loopback server.
		pickFromContextMenu(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Loopback Radio " + device.url("/live"),
				shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		open();
		// Nothing has been played in this test, so there is no current track to go to.
		clickMenu(R.id.goto_current_track);
		assertEquals(audio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSoundOnceAllowed() {
		open();
		// Write-settings starts out errored, so the first pick must send the user to the system
		// settings screen before anything is set.
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) audio.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), audio.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
		// The user agrees, allows the app in the system settings, then grants the storage permission.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's click posted, so the settings request has started before the loop
		// reads it.
		ShadowLooper.idleMainLooper();
		Intent settings;
		// Skips any other activities started for result until it reaches the settings request; the
		// result is sent back with that same intent.
		do {
			settings = shadowOf(audio).getNextStartedActivityForResult().intent;
		} while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
		// The op is allowed before the result arrives, as it would be after the user's change in
		// settings.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), audio.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(audio).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest asked = shadowOf(audio).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		// The grant is recorded in the application first, then reported to the screen as the
		// system would after its dialog.
		shadowOf(device.app).grantPermissions(asked.requestedPermissions);
		audio.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		device.runServices();
		pickFromContextMenu(1, R.string.audio_context_menu_notification_sound);
		device.runServices();
		pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
		device.runServices();
		// The media store gives each insert the next id from 1. The ringtone, notification and
		// alarm picks are made in that order, so they expect ids 1, 2 and 3.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			assertEquals("content://media/external/audio/media/" + (i + 1),
					String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(audio, types[i])));
		}
	}
}
