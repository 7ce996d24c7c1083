/*
 * Shows the podcast preference screen from the podcast_preferences XML and keeps each list
 * preference's summary showing its chosen entry. DEFAULT_PLAY_MODE's summary is set on resume.
 * Later changes arrive through the shared-preferences listener, which is registered only between
 * onResume and onPause.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Looked up in onCreatePreferences, which must run before onResume reads it.
     */
    private ListPreference playModePreference;

    //
    // Attaches the preference screen and looks up the play mode preference.
    //

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        this.playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }


    //
    // onResume for lifecycle info.
    //

    @Override
    public void onResume()
    {
        super.onResume();
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null)
        {
            // Paired with the unregister in onPause, so summaries update only while the screen is
            // in the foreground and the listener is not left attached.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    //
    // onPause for lifecycle info.
    //

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null)
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    //
    // Update a list preference's summary to reflect its saved value.
    //

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key)
    {
        // A key that belongs to no preference on this screen gives null, which fails the
        // instanceof test and is ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference)
        {
            preference.setSummary(((ListPreference)preference).getEntry());
        }
    }

}
