/*
 * Shows a full-screen dialog clock whose hours, blinking colon, minutes and seconds ring are
 * refreshed by a self-reposting main-thread runnable every 500 ms. The loop and optional dimming
 * start in onResume and are undone in onDestroyView. Tapping the clock or pressing back ends it,
 * and either path tells the registered dismiss listener.
 */
package com.gardaro.hakiosk

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import java.util.Calendar

class ScreenSaverFragment : DialogFragment() {

    interface ScreenSaverDismissListener {
        fun onScreenSaverDismiss()
    }

    /**
     * Nullable; dismissals skip the notification when no listener was set.
     */
    private var screenSaverDismissListener: ScreenSaverDismissListener? = null

    fun setScreenSaverDismissListener(listener: ScreenSaverDismissListener) {
        this.screenSaverDismissListener = listener
    }

    private lateinit var hoursTextView: TextView
    private lateinit var colonTextView: TextView
    private lateinit var minutesTextView: TextView
    private lateinit var secondsCircleView: SecondsCircleView
    /**
     * Main looper, so ticks may touch the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Changes the host activity's window, not the dialog's; the attributes are written back so the
     * change takes effect.
     */
    private fun setScreenBrightness(brightness: Float) {
        val layoutParams = activity?.window?.attributes
        layoutParams?.screenBrightness = brightness
        activity?.window?.attributes = layoutParams
    }

    private fun applyScreensaverBrightness() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Opt-in: defaults to false, leaving brightness untouched.
        val dimScreen = preferences.getBoolean("screensaver_dim_screen", false)
        if (dimScreen) {
            setScreenBrightness(0f) // Minimum brightness
        }
    }

    private fun restoreScreenBrightness() {
        // A negative value drops the override so the system setting applies; runs even if nothing
        // was dimmed.
        setScreenBrightness(-1f) // Reset to system default brightness
    }
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    private val CLOCK_INTERVAL = 500L



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.screensaver_fragment, container, false)
        view.setOnClickListener {
            dismissFragment()

        }
        hoursTextView = view.findViewById(R.id.hoursTextView)
        colonTextView = view.findViewById(R.id.colonTextView)
        minutesTextView = view.findViewById(R.id.minutesTextView)
        secondsCircleView = view.findViewById(R.id.secondsCircleView)

        // Apply the custom Cubano font to the clock TextViews
        val typeface: Typeface? = FontUtil.getCubanoTypeface(requireContext())
        hoursTextView.typeface = typeface
        colonTextView.typeface = typeface
        minutesTextView.typeface = typeface

        // Shows the time at once, before the first tick posted in onResume.
        updateClock() // Update the clock immediately
        return view
    }

    override fun onStart() {
        super.onStart()
        // Immersive sticky hides status and navigation bars; a swipe reveals them only briefly.
        dialog?.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onResume() {
        super.onResume()
        // Set the dialog to be full screen
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Start updating the clock
        handler.post(clockRunnable)
        applyScreensaverBrightness()
    }

    override fun onDestroyView() {
        // The removeCallbacks below drops every pending post of the runnable, so no tick touches
        // destroyed views.
        super.onDestroyView()
        // Stop updating the clock
        handler.removeCallbacks(clockRunnable)
        restoreScreenBrightness()
    }

    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            handler.postDelayed(this, CLOCK_INTERVAL)
        }
    }

    /**
     * The colon shows in even half-seconds: at 12 s 300 ms, 12300 / 500 = 24, even, alpha 1; at 12
     * s 700 ms, 25, odd, alpha 0.
     */
    private fun updateClock() {
        val calendar = Calendar.getInstance()
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val seconds = calendar.get(Calendar.SECOND)
        val milliseconds = calendar.get(Calendar.MILLISECOND)

        hoursTextView.text = String.format("%02d", hours)
        minutesTextView.text = String.format("%02d", minutes)

        // Blink the colon based on milliseconds
        colonTextView.alpha = if ((seconds * 1000 + milliseconds) / 500 % 2 == 0) 1f else 0f

        // Update the seconds circle view
        secondsCircleView.seconds = seconds
    }

    // Closed with the back button
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back cancels the dialog, so notification happens here instead of in dismissFragment.
        screenSaverDismissListener?.onScreenSaverDismiss()
    }

    /**
     * dismiss does not go through onCancel, so a tap notifies the listener just once.
     */
    private fun dismissFragment() {
        // Notify the listener that the screensaver is being dismissed
        screenSaverDismissListener?.onScreenSaverDismiss()
        dismiss()
    }


}
