/*
 * Checks the playlist model and the code built around it. The tests cover how next and previous
 * move through tracks under each repeat and shuffle mode, and how PlaylistStore saves and reads a
 * playlist together with its write time. They also check how the playlist manager loads a saved
 * file or reports why it could not, how a podcast feed becomes tracks, and how DateParser reads
 * feed dates. The manager is driven by calling onHandleIntent directly and reading the last
 * broadcast the app sent.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The manager's actions, extras and broadcasts are strings built on the app's package name,
	 * and this prefix builds them.
	 */
	private static final String PACKAGE = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist of size ASSET tracks named "trackN.mp3" and "Track N". The titles array is
	 * passed for both middle arguments.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "ASSET";
		}
		return new Playlist.PlaylistExpander("Section/list", "List").addTracks(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// A fresh list goes to index 0 on a manual next. Previous from 0 wraps round to the last
		// index, 2.
		Playlist list = playlist(3);
		assertTrue(list.next(Playlist.AdvanceTrigger.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());

		// With repeat off, a track finishing on the last index returns false and the index stays
		// at 2. A manual next still wraps round to 0.
		assertFalse(list.next(Playlist.AdvanceTrigger.TRACK_FINISHED));
		assertEquals(2, list.getCurrentIndex());
		list.next(Playlist.AdvanceTrigger.MANUAL);
		assertEquals(0, list.getCurrentIndex());

		// ONE_TRACK replays on a finish, returning true and keeping index 0. A manual next still
		// advances, to 1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceTrigger.TRACK_FINISHED));
		assertEquals(0, list.getCurrentIndex());
		list.next(Playlist.AdvanceTrigger.MANUAL);
		assertEquals(1, list.getCurrentIndex());

		// ALL_TRACKS wraps round when the last track finishes, going from 2 to 0, and returns
		// true.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceTrigger.TRACK_FINISHED));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentAndPreviousGoesBack() {
		// Starting from index 4, the loop records every track reached until next reports the end.
		// Ten entries that are all different show each track plays once and the run stops after
		// the tenth. Previous then goes back to order.get(8), since order.get(9) is the current
		// track.
		Playlist list = playlist(10);
		list.setCurrentIndex(4);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> order = new ArrayList<Integer>();
		order.add(4);
		while (list.next(Playlist.AdvanceTrigger.TRACK_FINISHED)) {
			order.add(list.getCurrentIndex());
		}
		assertEquals(10, new HashSet<Integer>(order).size());
		assertEquals(10, order.size());
		list.previous();
		assertEquals(order.get(8), Integer.valueOf(list.getCurrentIndex()));
	}

	@Test
	public void storeWritesAndReadsThePlaylistWithTheTimeOfWriting() throws IOException {
		Playlist list = playlist(2);
		list.setCurrentIndex(1);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.getItem(0).artist = "An Artist";
		// before is read ahead of the save, so the stored timestamp must fall between it and the
		// moment of reading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistStore(list).save(app, "list.json");

		// read fills an empty store, and getPlaylist rebuilds the list from it. The folder comes
		// back as "Section", the part of "Section/list" before the slash.
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.read(app, "list.json");
		assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
		Playlist back = store.getPlaylist(app);
		assertTrue(back.isSameAs(list));
		assertEquals("Section", back.folder);
		assertEquals(1, back.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		// An artist set on a track after the list was built must survive the round trip.
		assertTrue(back.getItem(0).matches(list.getItem(0)));
		assertEquals("An Artist", back.getItem(0).artist);
	}

	/**
	 * Runs one manager action synchronously. The intent carries a file name and a maximum age in
	 * milliseconds, onHandleIntent is called on the created service, and the last broadcast sent
	 * becomes the result.
	 */
	private Intent managed(String action, String file, long maxAge) {
		Intent intent = new Intent(PACKAGE + "Audio306230.PlaylistManager.action." + action)
				.putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", file)
				.putExtra(PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Robolectric.buildIntentService(Audio306230_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void managerLoadsASavedPlaylistUntilItIsTooOld() throws InterruptedException {
		// Saves a two-track list, then clears the current playlist so the load has to fill it
		// again. The load allows an age of one day, 86400000 ms.
		Audio306230_PlaylistManager.setCurrentPlaylist(playlist(2));
		managed("SAVE", "list.json", 0);
		Audio306230_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PACKAGE + "Audio306230.PlaylistManager.broadcast.PLAYLIST_LOADED",
				managed("LOAD", "list.json", 86400000L).getAction());
		assertEquals(2, Audio306230_PlaylistManager.getCurrentPlaylist().size());

		// After sleeping 5 ms the file is older than the 1 ms limit, so loading it reports STALE.
		// A file that does not exist reports NOT_FOUND.
		Thread.sleep(5);
		Intent stale = managed("LOAD", "list.json", 1);
		assertEquals(PACKAGE + "Audio306230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(PACKAGE + "PlaylistManager.extra.STATUS"));
		assertEquals("NOT_FOUND",
				managed("LOAD", "missing.json", 0).getStringExtra(PACKAGE + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void theFeedGivesEachEpisodeItsDurationAndFile() throws Exception {
		// The feed text is put in the device's pages under "/feed.xml", and the playlist fetches
		// it through device.url.
		try (AudioDevice device = new AudioDevice()) {
			device.pages.put("/feed.xml", "<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel>"
					+ "<item><itunes:duration>1:02:03</itunes:duration><enclosure url='https://example.org/long.mp3'/></item>"
					+ "<item><itunes:duration>75</itunes:duration><enclosure url='short.mp3'/></item>"
					+ "<item><itunes:duration>an hour</itunes:duration><enclosure url='/x/unknown.mp3'/></item>"
					+ "</channel></rss>");

			Playlist feed = new Playlist.PlaylistExpander("Podcast31620/feed", null).addTracks(
					new String[] {device.url("/feed.xml")}, new String[] {""}, new String[] {""}, new String[] {"FEED"}).build();

			// "1:02:03" is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723. A bare "75"
			// is seconds, and text that is not a time gives 0. An absolute enclosure URL is kept
			// as is. "short.mp3" resolves against the feed's folder and "/x/unknown.mp3" against
			// its host, as URI resolution does.
			assertEquals(3, feed.size());
			assertEquals(3723, feed.getItem(0).duration);
			assertEquals("https://example.org/long.mp3", feed.getItem(0).uri);
			assertEquals(75, feed.getItem(1).duration);
			assertEquals(device.url("/short.mp3"), feed.getItem(1).uri);
			assertEquals(0, feed.getItem(2).duration);
			assertEquals(device.url("/x/unknown.mp3"), feed.getItem(2).uri);
		}
	}

	@Test
	public void feedDatesAreReadInTheirFormats() {
		// All four forms name one instant. One is in GMT, one carries a +0200 offset, one is in
		// EDT without seconds, and one is ISO-8601 with Z. Text that matches no format gives null
		// instead of throwing.
		long june3 = Instant.parse("2026-06-03T08:00:00Z").toEpochMilli();

		assertEquals(june3, DateParser.parse("Wed, 03 Jun 2026 08:00:00 GMT").getTime());
		assertEquals(june3, DateParser.parse("3 Jun 2026 10:00:00 +0200").getTime());
		assertEquals(june3, DateParser.parse("Wed, 3 Jun 2026 04:00 EDT").getTime());
		assertEquals(june3, DateParser.parse("2026-06-03T08:00:00Z").getTime());
		assertNull(DateParser.parse("next Friday"));
	}
}
