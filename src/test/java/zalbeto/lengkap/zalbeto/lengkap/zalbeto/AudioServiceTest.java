/*
 * Checks how the player handles the end of a track, using a two-track asset playlist driven
 * straight through the service with no screen. Each track lasts 60 s on the device, so each 61 s
 * step runs one track to its end.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Test
	public void endOfATrackPlaysTheNextRepeatsItOrStops() throws IOException {
		try (AudioDevice device = new AudioDevice()) {
			AudioService player = device.player;
			String[] files = { "chime.mp3", "bells.mp3" }, types = { "ASSET", "ASSET" };
			Playlist list = new Playlist.PlaylistExpander("Audio306230/list", "List")
					.addTracks(files, files, files, types).build();
			player.setPlaylist(list);
			player.onStartCommand(new Intent(player.getPlayAction())
					.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", 0), 0, 1);
			// In the default mode, the end of the first track moves on to the second.
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			assertEquals("bells.mp3", player.getCurrentItem().title);
			assertEquals(AudioService.PlaybackState.Playing, player.getState());

			player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			assertEquals("bells.mp3", player.getCurrentItem().title);

			// With repeat off, the second track is the last one, so its end stops playback.
			player.setRepeatMode(Playlist.RepeatMode.OFF);
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		}
	}
}
