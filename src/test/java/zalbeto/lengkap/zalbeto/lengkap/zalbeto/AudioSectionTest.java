/*
 * Runs the same playlist and track-info checks across seven audio sections, each opened through
 * AudioScreen. The four rows come from each section's playlist, with the live station last. The
 * station's list and status pages come from the loopback server. A test can replace a page through
 * device.pages and count requests in device.requests. Tags for asset tracks are set on the device
 * before open, keyed by the asset's place in the package.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio sections' jobs that run through each section's own playlist manager and track-info
 * callbacks, each from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioSectionTest extends AudioScreen {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<String> sections() {
		return List.of("Audio306230", "Audio306232", "Audio304467", "Audio304468", "Audio304471", "Audio304472",
				"Audio304473");
	}

	public AudioSectionTest(String section) {
		super(section);
	}

	@Test
	public void listShowsTheTracks() {
		open();
		// Three asset tracks and the live station make up the four rows.
		assertEquals(4, ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Morning Chime", text(row(0), R.id.title));
		assertEquals("Three falling notes.", text(row(1), R.id.description));
		assertEquals("Loopback Radio", text(row(3), R.id.title));
		// The section's own manager keeps the list in the section's own file.
		assertEquals(List.of(section + "_playlist.json"), Arrays.stream(audio.fileList())
				.filter(name -> name.endsWith("_playlist.json")).collect(Collectors.toList()));
	}

	@Test
	public void refreshFetchesTheStationListAgain() throws IOException {
		open();
		// Replaces the station list the server hands out, so the name on the refreshed row 3 can
		// only come from a new fetch.
		device.pages.put("/radio.pls", "[playlist]\nFile1=/live\nTitle1=Loopback Radio Two\n");
		((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
		device.runServices();
		assertEquals("Loopback Radio Two", text(row(3), R.id.title));
		// Once the fetch has run, the action view closes and the new list is written to the
		// section's playlist file.
		assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
		assertTrue(new String(Files.readAllBytes(new File(audio.getFilesDir(), section + "_playlist.json").toPath()),
				StandardCharsets.UTF_8).contains("Loopback Radio Two"));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndTags() throws IOException {
		// The tags are set before open, so they are in place whenever the screen reads the asset.
		device.tag(section + "/chime.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loopback Players");
		device.tag(section + "/chime.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		pickFromContextMenu(0, R.string.audio_context_menu_track_info);
		device.runServices();
		assertEquals("Morning Chime", text(shownDialog(), R.id.title_text));
		assertEquals("The Loopback Players", text(shownDialog(), R.id.artist_text));
		assertEquals("2024", text(shownDialog(), R.id.year_text));
		// No album tag was given, so the album heading is hidden while the given artist and year
		// are shown.
		assertEquals(View.GONE, shownDialog().findViewById(R.id.album_heading).getVisibility());
		assertEquals("Three rising notes.", text(shownDialog(), R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServerStatus() {
		open();
		pickFromContextMenu(3, R.string.audio_context_menu_track_info);
		device.runServices();
		// The title holds the station's name and the current show, with a blank line between them.
		assertEquals("Loopback Radio\n\nThe Loopback Morning Show", text(shownDialog(), R.id.title_text));
		assertEquals("The stream is on the air.\nListeners: 3 (7 unique)\nPeak listeners: 12\n"
				+ "Most listeners allowed: 100\nBitrate: 128 kbit/s", text(shownDialog(), R.id.shoutcast_text));
	}

	@Test
	public void liveStreamWithoutAStatusPageIsNotAskedAgain() {
		open();
		// A page with no status in it, served in place of the stub at the station's status path.
		device.pages.put("/7.html", "<html><body>Not here</body></html>");
		pickFromContextMenu(3, R.string.audio_context_menu_track_info);
		device.runServices();
		assertEquals(View.GONE, shownDialog().findViewById(R.id.shoutcast_text).getVisibility());
		// From here the stub is served again, yet the screen must not ask for it again: the title
		// holds only the station's name.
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
		// Saves the screen while the info request is still pending, since runServices has not yet
		// let it finish.
		screen.saveInstanceState(saved);
		Activity restored = Robolectric.buildActivity(screenClass(), audio.getIntent()).setup(saved).get();
		restored.showDialog(3);
		// The info is handled only after the restore, and the test expects the failure toast
		// rather than a filled dialog.
		device.runServices();
		assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
