/*
 * Robolectric tests that drive DashboardActivity through its lifecycle with ActivityController.
 * They check the loaded URL, zoom, menu actions, settings screen, fullscreen bar, night mode and
 * Bluetooth permission request. Each test writes preferences with setPrefs before launch or
 * between pause and resume, and the activity is expected to read them again on resume. Controllers
 * come from launch so that tearDown can destroy every activity a test started. The ScaleWebView
 * shadow records the zoom that the activity passes to setInitialScale.
 */
package com.gardaro.hakiosk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScaleWebView::class])
class DashboardActivityTest {

    /**
     * Destroys every activity launched in the test, so none outlives it.
     */
    @After
    fun tearDown() = closeAll()

    private fun webView(activity: DashboardActivity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun startLoadsTheSavedUrlInKioskModeAtTheSavedZoom() {
        // With kiosk mode at its default, the saved URL gains "?kiosk", and the string zoom "80"
        // becomes an initial scale of 80.
        setPrefs("url" to "http://dashboard.test/lovelace", "dashboard_zoom" to "80")
        val controller = launch(DashboardActivity::class.java).setup()
        val activity = controller.get()
        val webView = webView(activity)

        assertEquals("http://dashboard.test/lovelace?kiosk", shadowOf(webView).lastLoadedUrl)
        assertEquals(80, Shadow.extract<ScaleWebView>(webView).scale)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertEquals(View.VISIBLE, webView.visibility)
        // Starting also records the dashboard as the current activity in SharedPrefManager.
        assertEquals("DashboardActivity", SharedPrefManager(activity).getCurrentActivity())

        // Kiosk off drops the query. A zoom that does not parse as a number, "1x0", is expected to
        // fall back to a scale of 150.
        setPrefs("ha_kiosk_mode" to false, "dashboard_zoom" to "1x0")
        // Pausing and resuming is enough for the new preferences to be read.
        controller.pause().resume()
        assertEquals("http://dashboard.test/lovelace", shadowOf(webView).lastLoadedUrl)
        assertEquals(150, Shadow.extract<ScaleWebView>(webView).scale)
    }

    @Test
    fun startWithoutUrlShowsTheHint() {
        // No url is saved, so the web view stays hidden and the no_url hint takes its place.
        val activity = launch(DashboardActivity::class.java).setup().get()

        assertEquals(View.GONE, webView(activity).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_url).visibility)
    }

    @Test
    fun menuRefreshesAndOpensSettings() {
        setPrefs("url" to "http://dashboard.test")
        val activity = launch(DashboardActivity::class.java).setup().get()

        // clickMenuItem returns true when the activity handles the item; refresh reloads the
        // current page once.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh))
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings))
        assertEquals(
            SettingsActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className
        )
    }

    @Test
    fun settingsListTheSettingsAndTheDashboardLoadsAChangedUrl() {
        setPrefs("url" to "http://old.test")
        val dashboard = launch(DashboardActivity::class.java).setup()
        // The settings screen runs while the dashboard activity is still alive.
        val settings = launch(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager
            .findFragmentById(R.id.settings) as PreferenceFragmentCompat

        // Each of these preference keys must have a preference on the settings screen.
        for (key in listOf(
            "url", "ha_kiosk_mode", "dashboard_zoom", "fullscreen_mode", "dark_mode",
            "proximity_mode", "screensaver_inactivity_mode", "screensaver_mqtt_mode",
            "screensaver_delay", "screensaver_dim_screen", "mqtt_server_address",
            "mqtt_server_port", "mqtt_server_user", "mqtt_server_password", "mqtt_topic",
            "mqtt_topic_type_is_occupancy"
        )) {
            assertNotNull(key, fragment.findPreference(key))
        }
        // Editing the url preference while the dashboard is paused must reach it on resume, with
        // the kiosk query added.
        dashboard.pause()
        fragment.findPreference<EditTextPreference>("url")!!.text = "http://new.test"
        dashboard.resume()

        assertEquals("http://new.test?kiosk", shadowOf(webView(dashboard.get())).lastLoadedUrl)
        // The up arrow leads to the dashboard.
        assertTrue(settings.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // The parent activity comes from the manifest, and the up arrow needs it.
        assertEquals(
            DashboardActivity::class.java.name,
            settings.supportParentActivityIntent?.component?.className
        )
    }

    @Test
    fun fullscreenHidesTheActionBarUntilASwipeDownOnTheTopBar() {
        setPrefs("url" to "http://dashboard.test", "fullscreen_mode" to true)
        val controller = launch(DashboardActivity::class.java).setup()
        val activity = controller.get()
        val topBar = activity.findViewById<View>(R.id.top_bar)
        val hint = activity.getString(R.string.swipe_down_to_open_settings)
        // Runs the work the activity posted while starting, such as the hint snackbar.
        idle()

        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, topBar.visibility)
        assertTrue(showsText(activity, hint))

        // A downward swipe on the top bar at x 10: down at y 0, a move to 150 after 30 ms, then up
        // at 300 after 60 ms.
        for ((action, time, y) in listOf(
            Triple(MotionEvent.ACTION_DOWN, 0L, 0f),
            Triple(MotionEvent.ACTION_MOVE, 30L, 150f),
            Triple(MotionEvent.ACTION_UP, 60L, 300f)
        )) {
            topBar.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 10f, y, 0))
        }
        assertTrue(activity.supportActionBar!!.isShowing)
        // Five seconds after the swipe, the action bar hides again and the hint is gone.
        idle(Duration.ofSeconds(5))
        assertFalse(activity.supportActionBar!!.isShowing)
        assertFalse(showsText(activity, hint))

        // The hint shows at most once a minute.
        controller.pause().resume()
        idle()
        assertFalse(showsText(activity, hint))
    }

    @Test
    fun darkModeSetsAndClearsNightMode() {
        // A change of night mode recreates the activity; it is left without a window here.
        setPrefs("dark_mode" to true)
        // Create alone is enough for the night mode to be set; idle lets the recreation it causes
        // run.
        val controller = launch(DashboardActivity::class.java).create()
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(
            Configuration.UI_MODE_NIGHT_YES,
            controller.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        )

        setPrefs("dark_mode" to false)
        // Starting and resuming reads dark_mode again, now off.
        controller.start().resume()
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun startAsksForBluetoothPermissionsWhenTheAdapterIsOn() {
        // Turns the shadow adapter on, so the activity sees Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = launch(DashboardActivity::class.java).setup().get()

        // All three Bluetooth permissions go out in one request, in this order.
        assertEquals(
            listOf(
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            ),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }
}
