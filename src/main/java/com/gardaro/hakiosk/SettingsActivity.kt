/*
 * Hosts the settings screen: the activity sets its layout and puts a preference fragment, built
 * from the root_preferences XML, into the settings container. The action bar then gets an up
 * arrow.
 */
package com.gardaro.hakiosk

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // On recreation the fragment manager restores the fragment itself, so the replace runs
        // only on the first creation.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        // The up arrow leads back to the parent activity that the manifest names, the dashboard.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }
    }
}
