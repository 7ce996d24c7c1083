/*
 * Holds what the parameterized audio tests share: a fresh AudioDevice for each test, the
 * controller and activity of the section's screen, and helpers that act as a user would. open goes
 * through the launcher to the section's screen. Each helper that clicks then runs the services the
 * screen started, so a test can read results as soon as the call returns. Rows are reached through
 * the RecyclerView after scrolling, and context menu entries are found by their text.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * An audio section's screen opened from the launcher, with stubs/ as the live station's server:
 * what AudioSectionTest and AudioPlayerTest share.
 */
abstract class AudioScreen {

	/**
	 * The section's class name, which is also the prefix of its resources, assets and files.
	 */
	final String section;

	AudioDevice device;

	/**
	 * Null until open runs; tests pause, stop, destroy or save the screen through it.
	 */
	ActivityController<? extends Activity> screen;

	Activity audio;

	AudioScreen(String section) {
		this.section = section;
	}

	@Before
	public void setUp() throws IOException {
		device = new AudioDevice();
	}

	/**
	 * Closing stops the loopback server. Its port is fixed by the station URL, so it must be free
	 * before the next test's device binds it.
	 */
	@After
	public void tearDown() {
		device.close();
	}

	/** Opens the audio section from the launcher, as a user would, and lets its playlist come. */
	void open() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		DashboardActivityTest.tap(dashboard, dashboard.getString(dashboard.getResources()
				.getIdentifier(section + "_activity_title", "string", dashboard.getPackageName())));
		screen = Robolectric.buildActivity(screenClass(), shadowOf(dashboard).getNextStartedActivity()).setup();
		audio = screen.get();
		// The screen starts services while it is set up, and running them here means the playlist
		// has come when open returns.
		device.runServices();
	}

	Class<? extends Activity> screenClass() {
		try {
			return Class.forName(AudioDevice.P + section).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	View row(int index) {
		RecyclerView list = audio.findViewById(R.id.recycler);
		// A row far down may have no view holder yet, and scrolling then idling the looper lays it
		// out so the lookup finds it.
		list.scrollToPosition(index);
		ShadowLooper.idleMainLooper();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String shown(int id) {
		// Searches the window's whole view tree, so ids in the toolbar are found as well as those
		// in the content.
		return text(audio.getWindow().getDecorView(), id);
	}

	void click(View view) {
		view.performClick();
		// Screen actions start services that the device does not run on its own, so each click
		// runs them before returning.
		device.runServices();
	}

	MenuItem menuItem(int id) {
		return ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	void clickMenu(int id) {
		((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		device.runServices();
	}

	/** Long-presses a row and picks the item with the given title from its context menu. */
	void pickFromContextMenu(int index, int title) {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Items are matched by their shown text, so sections whose menus order items differently
		// still work. A missing item fails the test.
		for (int i = 0; i < items.getCount(); i++) {
			if (audio.getString(title).equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + audio.getString(title));
	}

	/**
	 * Only the newest dialog is read, so callers look it up after the action that showed it.
	 */
	View shownDialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}
}
