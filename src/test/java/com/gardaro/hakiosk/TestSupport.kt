/*
 * Shared helpers for the Robolectric tests. launch registers every ActivityController it builds so
 * closeAll can destroy them after each test. setPrefs writes the default shared preferences, and
 * idle and waitFor move the paused main looper forward. The screensaver and text lookups inspect
 * the live view hierarchy, and ScaleWebView is a WebView shadow that records the initial scale.
 */
package com.gardaro.hakiosk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Shared by all test classes; it holds controllers from launch until the next closeAll.
 */
private val launched = mutableListOf<ActivityController<*>>()

/** Builds an activity that closeAll() destroys: live activities follow night mode changes. */
fun <T : Activity> launch(activityClass: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(activityClass).also { launched += it }

/**
 * Clearing the list after closing keeps a later test from closing the same controllers again.
 */
fun closeAll() {
    launched.forEach { it.close() }
    launched.clear()
}

fun setPrefs(vararg values: Pair<String, Any>) {
    val editor =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
    for ((key, value) in values) {
        // Booleans and Ints keep their type; anything else, such as a port number, is stored as
        // its toString.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
    }
    // commit writes before returning, so the next step of a test already sees the values.
    editor.commit()
}

/**
 * A zero duration runs only the tasks already due; a longer one moves the looper clock ahead and
 * runs what falls due.
 */
fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Idles the main looper until the condition holds, while other threads (MQTT) do their work. */
fun waitFor(condition: () -> Boolean): Boolean {
    // At most 200 tries with 25 ms sleeps, about five seconds, before giving up with false.
    repeat(200) {
        idle()
        if (condition()) return true
        Thread.sleep(25)
    }
    return false
}

/**
 * The activity adds the screensaver under this tag; null means none is open.
 */
fun screensaver(activity: DashboardActivity) =
    activity.supportFragmentManager.findFragmentByTag("ScreenSaverFragment") as ScreenSaverFragment?

fun screensaverShows(activity: DashboardActivity) = screensaver(activity)?.dialog?.isShowing == true

/** True when a TextView in the activity's window shows the text (a snackbar, say). */
fun showsText(activity: Activity, text: String): Boolean {
    // Searches the window's views depth-first for an exact text match.
    fun find(view: View): Boolean = (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
    return find(activity.window.decorView)
}

/** ShadowWebView that also keeps the initial scale. */
@Implements(WebView::class)
class ScaleWebView : ShadowWebView() {
    var scale = 0

    /**
     * Intercepts WebView.setInitialScale and keeps its argument in scale.
     */
    @Implementation
    protected fun setInitialScale(scale: Int) {
        this.scale = scale
    }
}
