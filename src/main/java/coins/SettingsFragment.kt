package coins

import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.bratafen.misacciones.R

/**
 * Settings screen for R.xml.preferencias. A new theme choice is applied at once; MyApp applies the
 * stored one at start.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferencias, rootKey)
        // The stored value must be a string holding an AppCompatDelegate night-mode int; anything
        // else throws NumberFormatException. Returning true lets the preference store it.
        findPreference<Preference>(getString(R.string.pref_key_theme))?.setOnPreferenceChangeListener { _, value ->
            AppCompatDelegate.setDefaultNightMode(value.toString().toInt())
            true
        }
    }
}
