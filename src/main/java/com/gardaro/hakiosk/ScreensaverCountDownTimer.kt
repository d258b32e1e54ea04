/*
 * Counts down the screensaver delay in one-second ticks that do nothing, then asks the owning
 * DashboardActivity to open the screensaver.
 */
package com.gardaro.hakiosk

import android.os.CountDownTimer
import android.util.Log

internal class ScreensaverCountDownTimer(
    millisInFuture: Long, private val activity: DashboardActivity
) :
    CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Nothing to do on each tick
    }

    override fun onFinish() {
        val TAG = "SCREENSAVER"
        Log.d(TAG, "open")

        activity.openScreensaver()
    }
}
