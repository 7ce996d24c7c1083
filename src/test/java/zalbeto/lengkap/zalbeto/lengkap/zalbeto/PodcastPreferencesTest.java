/*
 * Opens the podcast options screen and checks its title, that stream is the default play mode, and
 * that the play mode preference's summary follows its value.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void thePlayModeChosenIsTheDefault() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(screen.getString(R.string.options_menu_preferences), screen.getSupportActionBar().getTitle());
		PodcastPreferencesFragment options = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) options.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		// The summary shows the entry for the current value, so after the value is set to
		// "DOWNLOAD" it reads "Download".
		assertEquals("Stream", playMode.getSummary());
		playMode.setValue("DOWNLOAD");
		assertEquals("Download", playMode.getSummary());
	}
}
