/*
 * Applies the fullscreen_mode preference to an activity's action bar and system bars. The
 * preference is read from the default shared preferences on every call, with nothing cached, so
 * each call follows the current setting.
 */
package utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

object FullscreenUtility {

    /**
     * With the fullscreen_mode setting on, hides the action bar and the system bars; with it off,
     * shows both.
     */
    fun setFullscreenMode(activity: AppCompatActivity) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val decorView = activity.window.decorView
        // A missing setting counts as off.
        if (sharedPreferences.getBoolean("fullscreen_mode", false)) {
            activity.supportActionBar?.hide()
            // Immersive sticky lets a swipe from the screen edge show the bars for a moment, after
            // which they hide again on their own.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            activity.supportActionBar?.show()
            // Clears the fullscreen, navigation and immersive flags set above.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }
}
