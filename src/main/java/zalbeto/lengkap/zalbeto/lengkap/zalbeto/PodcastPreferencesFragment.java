package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference playModePreference;

    //
    // Attaches the preference screen and looks up the play mode preference.
    //

    @Override
    public final void a() {
        // This must run after super.onCreate. Otherwise a_4 is still null and this throws.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen =
                this.a_4.a(this.d_3,
                                                                                             this.b());
            android.support.v7.preference.d manager;
            boolean screenChanged = true;
            manager = this.a_4;
            // The screen is replaced only when it differs from the current one, and the old screen
            // gets l() first.
            if (screen != manager.c) {
                if (manager.c != null) {
                    manager.c.l();
                }

                manager.c = screen;
            } else {
                screenChanged = false;
            }

            if (screenChanged && screen != null) {
                this.b = true;
                // The hasMessages check keeps at most one message 1 pending, however often the
                // screen changes.
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // This lookup runs only after the screen above is in place. onResume relies on it being
        // non-null.
        this.playModePreference = (ListPreference)this.b().b("DEFAULT_PLAY_MODE");
    }


    //
    // onResume for lifecycle info.
    //

    @Override
    public void onResume()
    {
        super.onResume();
        // The preference is refreshed on every resume, so changes made while paused are reflected.
        this.playModePreference.a((CharSequence)this.playModePreference.f().toString());
        SharedPreferences preferences = android.support.v7.preference.d.a(this.getActivity());
        if (preferences != null)
        {
            // The listener is registered here and removed in onPause, so changes only reach the
            // fragment while it is resumed.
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
        SharedPreferences preferences = android.support.v7.preference.d.a(this.getActivity());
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
        Preference preference = this.a(key);
        // Keys that are not list preferences, or are not on this screen, are ignored.
        if (preference instanceof ListPreference)
        {
            preference.a(((ListPreference)preference).f());
        }
    }

}
