package pl.belvofen.carlocator;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

/**
 * An activity that presents the application settings as a single list.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        // Shared by every bound preference; always returns true, so every new value is accepted
        // and persisted.
        @Override
        public boolean onPreferenceChange( Preference preference,
                                           Object value ) {
            // Assumes a non-null value; bindPreferenceSummary passes the stored string or "" when
            // none is stored.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                int index = listPreference.findIndexOfValue( stringValue );

                // A value not among the list's entry values gives index -1, which clears the
                // summary instead of indexing out of bounds.
                preference.setSummary( index >= 0
                                       ? listPreference.getEntries()[ index ]
                                       : null );

            } else if (!(preference instanceof RingtonePreference)) {
                // Ringtone preferences keep their own summary; every other type shows the raw
                // string value.
                preference.setSummary( stringValue );
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindPreferenceSummary( Preference preference ) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener( summaryChangeListener );

        // Trigger the listener immediately with the preference's
        // current value.

        summaryChangeListener.onPreferenceChange( preference,
                                                  PreferenceManager
                                                          .getDefaultSharedPreferences(
                                                                  preference.getContext() )
                                                          .getString( preference.getKey(),
                                                                      "" ) );
    }

    /**
     * Shows the Up button in the action bar, if there is an action bar.
     */
    private void showHomeAsUp() {
        ActionBar actionBar = getAppCompatActionBar();

        if (actionBar != null) {
            // Passes true to the action bar so the Up affordance appears; skipped when the theme
            // provides no action bar.
            actionBar.setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Pinned to portrait, so a rotation does not recreate this screen.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Display the fragment as the main content.
        showHomeAsUp();
        // The fragment replaces the whole content view, so the settings appear as a single list
        // with no headers.
        getFragmentManager()
                .beginTransaction()
                .replace( android.R.id.content,
                          new SettingsFragment() )
                .commit();
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item ) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // If the base class does not handle Up itself, the fallback call on this activity is
            // made instead; either way the event counts as consumed.
            if (!super.onMenuItemSelected( featureId, item )) {
                NavUtils.navigateUpFromSameTask( this );
            }
            return true;
        }
        return super.onMenuItemSelected( featureId, item );
    }

    /**
     * This fragment shows the general preferences.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            // The units key must exist in this XML, otherwise findPreference returns null and
            // binding its summary fails.
            addPreferencesFromResource( R.xml.pref_general );

            // Bind the summary of the units preference to its value, so that
            // the summary is updated when the value changes.
            bindPreferenceSummary(
                    findPreference( getString( R.string.pref_units_key ) ) );

        }

    }

}
