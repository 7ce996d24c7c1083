/*
 * Shows the podcast settings screen. It hosts PodcastPreferencesFragment inside its layout and
 * installs the layout's toolbar as the action bar, with an up button that closes the screen. A
 * static reader for the saved default play mode can be called with any Context.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {


    //
    // The Activity's app bar.
    //

    protected Toolbar toolbar;

    //
    // Get the saved default play mode for a Podcast.
    //

    public static PlayMode getDefaultPlayMode(Context context)
    {
        // Used when the preferences object is null, and also passed as getString's default, so a
        // missing DEFAULT_PLAY_MODE key yields STREAM.
        PlayMode playMode = PlayMode.STREAM;   // The default
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
        {
            // The stored string must be a PlayMode constant name, for example "STREAM"; any other
            // text makes valueOf throw IllegalArgumentException.
            playMode =
                    PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }


    //
    // onCreate for lifecycle info.
    //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be set first, so that the podcast_pref_content container exists
        // when the fragment transaction replaces its contents.
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            // Installing the toolbar before getSupportActionBar makes the action bar configured
            // below be this toolbar.
            setSupportActionBar(toolbar);
        }
        android.support.v7.app.ActionBar actionBar=getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    //
    // OptionsMenu support.
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int keyCode = item.getItemId();
        //
        // "Up" navigation:  closes this activity.
        //
        if (keyCode == android.R.id.home)
        {
            // The event still goes on to the superclass, and its return value is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    //
    // "Lifecycle" methods
    //

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Runs after the superclass stop and passes this activity to AdHelper.
        AdHelper.onStop(this);
    }

}
