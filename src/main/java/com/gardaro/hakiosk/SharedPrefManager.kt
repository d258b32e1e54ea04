/*
 * Persists and reads back a single activity-name string in a private preferences file;
 * getCurrentActivity returns null until something has been stored.
 */
package com.gardaro.hakiosk

import android.content.Context
import android.content.SharedPreferences

class SharedPrefManager(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setCurrentActivity(activityName: String) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_CURRENT_ACTIVITY, activityName)
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // getCurrentActivity right away.
        editor.apply()
    }

    fun getCurrentActivity(): String? {
        return sharedPreferences.getString(KEY_CURRENT_ACTIVITY, null)
    }

    companion object {
        private const val PREF_NAME = "com.myapp.PREF_NAME"
        private const val KEY_CURRENT_ACTIVITY = "com.myapp.KEY_CURRENT_ACTIVITY"
    }
}
