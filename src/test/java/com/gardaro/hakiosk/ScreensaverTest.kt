/*
 * Robolectric tests of the screensaver dialog fragment that DashboardActivity opens. They cover
 * opening after inactivity, showing a clock, closing on a tap or a near proximity reading, and
 * dimming the window. Time moves forward with idle on the paused main looper, so a minute of delay
 * passes at once. The clock test also sleeps, because the clock reads the real time. Opening is
 * checked with screensaverShows, and closing by the fragment's tag no longer being found.
 */
package com.gardaro.hakiosk

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.widget.TextView
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ScreensaverTest {

    @After
    fun tearDown() = closeAll()

    /** Starts the dashboard in inactivity mode (1 minute) and lets the screensaver open. */
    private fun startAndWaitForScreensaver(vararg values: Pair<String, Any>): DashboardActivity {
        // screensaver_delay is stored as an Int and counts minutes, so 61 seconds of idling passes
        // it.
        setPrefs("screensaver_inactivity_mode" to true, "screensaver_delay" to 1, *values)
        val activity = launch(DashboardActivity::class.java).setup().get()
        idle(Duration.ofSeconds(61))
        assertTrue(screensaverShows(activity))
        return activity
    }

    @Test
    fun inactivityOpensTheScreensaverAMinuteAfterTheLastInteraction() {
        setPrefs("screensaver_inactivity_mode" to true, "screensaver_delay" to 1)
        val activity = launch(DashboardActivity::class.java).setup().get()
        // Worked timing: the touch at 30 s restarts the count. At 89 s nothing shows, and at 91 s,
        // 61 s after the touch, the screensaver is open.
        idle(Duration.ofSeconds(30))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))

        idle(Duration.ofSeconds(59))
        assertNull(screensaver(activity))
        idle(Duration.ofSeconds(2))
        assertTrue(screensaverShows(activity))
    }

    @Test
    fun withoutInactivityModeNoScreensaverOpensUntilTheModeIsSwitchedOn() {
        // Inactivity mode is off by default, so five minutes pass without a screensaver.
        val activity = launch(DashboardActivity::class.java).setup().get()
        idle(Duration.ofMinutes(5))
        assertNull(screensaver(activity))

        // Turning the mode on while the activity runs starts the timer without a pause and resume.
        setPrefs("screensaver_inactivity_mode" to true)
        idle(Duration.ofSeconds(61))
        assertTrue(screensaverShows(activity))
    }

    @Test
    fun theScreensaverShowsTheClock() {
        val activity = startAndWaitForScreensaver()
        val dialog = screensaver(activity)!!.requireDialog()
        val hours = dialog.findViewById<TextView>(R.id.hoursTextView)
        val colon = dialog.findViewById<TextView>(R.id.colonTextView)
        val minutes = dialog.findViewById<TextView>(R.id.minutesTextView)
        val secondsCircle = dialog.findViewById<SecondsCircleView>(R.id.secondsCircleView)

        // The colon blinks: samples taken every half second of looper time must see it both fully
        // shown and hidden.
        val alphas = mutableSetOf<Float>()
        repeat(8) {
            Thread.sleep(250) // the clock reads the real time
            idle(Duration.ofMillis(500))
            alphas += colon.alpha
        }
        val now = Calendar.getInstance()
        val time = "%02d:%02d".format(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        assertEquals(time, "${hours.text}:${minutes.text}")
        // The seconds circle may lag the clock by one second. Adding 60 before the modulo handles
        // a minute wrap, as 0 - 59 + 60 = 1.
        assertTrue((now.get(Calendar.SECOND) - secondsCircle.seconds + 60) % 60 <= 1)
        assertEquals(setOf(0f, 1f), alphas)
        // The hours and minutes must use the very same Typeface instance that FontUtil returns.
        val cubano = FontUtil.getCubanoTypeface(activity)
        assertSame(cubano, hours.typeface)
        assertSame(cubano, minutes.typeface)
    }

    @Test
    fun aTapDismissesTheScreensaverAndRestartsTheTimer() {
        val activity = startAndWaitForScreensaver()

        // A click on the fragment's root view counts as a tap on the screensaver.
        screensaver(activity)!!.requireView().performClick()
        idle()
        assertNull(screensaver(activity))
        idle(Duration.ofSeconds(61))
        assertTrue(screensaverShows(activity))
    }

    @Test
    fun dimmingDarkensTheWindowWhileTheScreensaverShows() {
        val activity = startAndWaitForScreensaver("screensaver_dim_screen" to true)
        // While the screensaver is open, dimming sets brightness to 0. After dismissal, -1 hands
        // brightness back to the system.
        assertEquals(0f, activity.window.attributes.screenBrightness)

        screensaver(activity)!!.requireView().performClick()
        idle()
        assertEquals(-1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun aNearReadingClosesTheScreensaverAndAFarOneLeavesIt() {
        val sensorManager =
            RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // The proximity sensor is added before launch, so the activity can find it when it starts.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(sensorManager).addSensor(proximity)
        val activity = startAndWaitForScreensaver("proximity_mode" to true)

        fun read(distance: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(distance))
                .build()
        )
        // A reading of 8 counts as far and leaves the screensaver open; a reading of 1 counts as
        // near and closes it.
        read(8f)
        idle()
        assertTrue(screensaverShows(activity))
        read(1f)
        idle()
        assertNull(screensaver(activity))
        // Closing on proximity restarts the timer, so the screensaver opens again after the
        // one-minute delay.
        idle(Duration.ofSeconds(61))
        assertTrue(screensaverShows(activity))
    }
}
