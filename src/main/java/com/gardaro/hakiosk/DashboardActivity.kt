/*
 * Shows a saved URL in a WebView and runs a screensaver around it, reading all settings from the
 * default SharedPreferences on create, on resume and on two preference changes. An inactivity
 * countdown opens the screensaver fragment when it expires. Touches, proximity readings, MQTT
 * presence messages and the fragment's own dismissal restart that countdown or close the fragment.
 * On the MQTT path, initMQTTIfPossible must build the client before connectMQTT runs; a successful
 * connect leads to a subscribe, and each message goes through handleMQTTMessage and is posted to
 * the main thread. mqttIsSetup guards every access to the lateinit client.
 */
package com.gardaro.hakiosk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.view.GestureDetectorCompat
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedListener
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish
import java.util.UUID
import kotlin.math.abs
import kotlin.properties.Delegates
import org.json.JSONObject
import utils.FullscreenUtility

/**
 * Implementing the dismiss listener lets ScreenSaverFragment report when it closes, so the
 * countdown can start again.
 */
class DashboardActivity : BaseActivity(), ScreenSaverFragment.ScreenSaverDismissListener {
    /**
     * Created in onCreate; onResume uses it to record this activity as the current one.
     */
    lateinit var sharedPrefManager: SharedPrefManager

    // Timer
    private var countdownTimer: CountDownTimer? = null

    // Snackbars
    private var lastSnackTime = 0L

    // MQTT
    // Unique per client, so that kiosks on the same broker do not disconnect each other
    private val clientIdMQTT: String = "HAkiosk-" + UUID.randomUUID().toString().take(8)

    /**
     * Written by the two lifecycle listeners and by the connect future; onResume reads it to
     * decide whether to reconnect.
     */
    private var isMqttConnected: Boolean = false
    /**
     * Only ever set true, once a subscribe is acknowledged; canShowScreensaver needs it before
     * MQTT mode counts.
     */
    private var isMqttSubscribed: Boolean = false

    private lateinit var mqttClient: Mqtt3AsyncClient
    private lateinit var serverHostMQTT: String
    /**
     * Delegates.notNull throws if the port is read before initMQTTIfPossible or
     * updateMQTTVariableStates first assigns it.
     */
    private var serverPortMQTT: Int by Delegates.notNull()
    private lateinit var userMQTT: String
    private lateinit var passwordMQTT: String
    private lateinit var topicMQTT: String
    private lateinit var topicTypeMQTT: String
    /**
     * Set once host and topic are both non-empty; connect, subscribe and the disconnect in
     * onDestroy all return early or skip while it is false.
     */
    private var mqttIsSetup: Boolean = false

    // Proximity
    private var isProximitySensorListenerRegistered: Boolean = false
    /**
     * Assigned only when proximity mode is on, so it is read only behind
     * isProximitySensorListenerRegistered.
     */
    private lateinit var sensorManager: SensorManager
    private lateinit var proximitySensor: Sensor

    // Gestures
    private lateinit var gestureDetectorCompat: GestureDetectorCompat
    private lateinit var topBar: LinearLayout

    // Misc

    private val handler = Handler(Looper.getMainLooper())

    // CONSTANTS
    private val SNACK_INTERVAL: Long = 60_000 // 1 minute
    /**
     * Any reading below 5.0 counts as near; a sensor reporting 0.0 is near, one reporting 8.0 is
     * not.
     */
    private val PROXIMITY_THRESHOLD=5.0f

    /**
     * Milliseconds the action bar stays visible after a downward swipe.
     */
    private val hideDelay: Long = 5000

    /**
     * SharedPreferences keeps change listeners only weakly, so holding this one in a field keeps
     * it alive between register and unregister. It reacts only to the two screensaver mode keys.
     * It refreshes the MQTT fields before startTimer so that canShowScreensaver sees the new
     * values.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            when (key) {
                "screensaver_mqtt_mode", "screensaver_inactivity_mode" -> {
                    updateMQTTVariableStates()
                    startTimer()
                }
            }

        }

    /**
     * Keeps the connection flag in step with lifecycle events reported by the client itself, not
     * only the result of connectMQTT.
     */
    private val mqttClientConnectedListener = MqttClientConnectedListener { context ->
        isMqttConnected = true
    }

    private val mqttClientDisconnectedListener =
        MqttClientDisconnectedListener { context ->
            Log.d("MQTT", "Disconnected from broker")
            isMqttConnected = false
        }

    /**
     * values[0] is the measured distance. A reading of 0.0 closes any open screensaver and
     * restarts the countdown; a far reading does nothing, so the countdown keeps running.
     */
    private val sensorListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
                Log.d("PROXIMITY EVENT", event.values[0].toString())
                if (event.values[0] < PROXIMITY_THRESHOLD) {
                    // something is close to the sensor, so close the screensaver
                    closeScreensaver()
                    startTimer() // Start timer
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard_activity)
        sharedPrefManager = SharedPrefManager(this)

        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this)


        // Must run before connectMQTT below, because it builds the client that connectMQTT uses.
        initMQTTIfPossible()

        setupBluetoothPermissions()
        setDarkMode()
        if (mqttIsSetup) {
            connectMQTT()
        }
        // get url from SharedPreferences and load it
        val url = sharedPreferences.getString("url", null)
        // With no saved URL only the placeholder is shown here; onResume then calls
        // loadUrlToWebView and setVisibilities anyway.
        if (url != null) {
            loadUrlToWebView()
        } else {
            setVisibilities()
        }

        // Swipe gesture detection
        gestureDetectorCompat = GestureDetectorCompat(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                // This detector gets only the touches that reach onTouchEvent. diffY is end minus
                // start, and a missing start event counts as y = 0. For example, a drag from y 200
                // to 450 at 800 px/s gives diffY 250, which shows the bar and consumes the fling.
                // An upward fling of the same size is consumed but shows nothing, and a 60 px drag
                // returns false.
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // Check that the swipe is down with sufficient velocity
                    val diffY = e2.y - (e1?.y ?: 0f)
                    if (abs(diffY) > 100 && abs(velocityY) > 100) {  // Thresholds can be adjusted
                        if (diffY > 0) {  // Swiping down
                            showActionBarForShort()
                        }
                        return true
                    }
                    return false
                }
            })
        topBar = findViewById(R.id.top_bar)
        // The top bar gets its own detector with the same thresholds, because touches it consumes
        // never reach onTouchEvent.
        setupSwipeListener(topBar)

        setProximityStuff()
        startTimer()
    }

    /**
     * Everything is re-read here because the settings screen may have changed preferences while
     * this activity was paused.
     */
    override fun onResume() {
        super.onResume()
        setDarkMode()
        initMQTTIfPossible()
        loadUrlToWebView()  // will load http url from sharedPrefs to WebView
        setVisibilities()
        setFullscreenMode()
        updateMQTTVariableStates()
        setProximityStuff()
        sharedPrefManager.setCurrentActivity("DashboardActivity")

        // Reconnects only when a client was built and the last known state is disconnected.
        if (!isMqttConnected && mqttIsSetup) {
            connectMQTT() // Reconnect to MQTT broker
        }
        startTimer()

        // Registered here and unregistered in onPause, so preference changes are observed only
        // while the dashboard is in front.
        PreferenceManager
            .getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(preferenceChangeListener)

    }

    /**
     * Stopping the sensor and the countdown keeps the screensaver from opening while another
     * activity is in front.
     */
    override fun onPause() {
        super.onPause()
        removeProximityListener()
        cancelTimer()
        PreferenceManager
            .getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending posts on this field's handler, such as a queued timer restart or an
        // MQTT-driven open or close, so they don't run against a destroyed activity.
        handler.removeCallbacksAndMessages(null) // Clean up any pending tasks
        if (mqttIsSetup) {
            mqttClient.disconnect()
        }
        if (isProximitySensorListenerRegistered) {
            sensorManager.unregisterListener(sensorListener)
        }
    }

    override fun onScreenSaverDismiss() {
        Log.d("SCREENSAVER", "dismiss")
        // Screensaver closed (inactivity)
        startTimer()
    }

    /**
     * Activity calls this for every touch, key or trackball event it dispatches, so any
     * interaction restarts the countdown from the full delay.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        startTimer()
    }

    /**
     * Inactivity mode alone is enough. MQTT mode counts only after a subscription has been
     * acknowledged. With both modes off, or only MQTT mode on before subscribing, startTimer does
     * nothing.
     */
    private fun canShowScreensaver(): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val inactivityModeEnabled =
            sharedPreferences.getBoolean("screensaver_inactivity_mode", false)
        val mqttModeEnabled = sharedPreferences.getBoolean("screensaver_mqtt_mode", false)

        return inactivityModeEnabled || (mqttModeEnabled && isMqttSubscribed)
    }

    private fun startTimer() {
        if (!canShowScreensaver()) {
            return
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The preference is in minutes: the default 1 gives 60,000 ms, and 5 gives 300,000 ms.
        val timerDelay: Long = sharedPreferences.getInt("screensaver_delay", 1) * 60 * 1_000L

        // Posting to the main looper means the CountDownTimer is created on the main thread, so
        // its onFinish runs where the fragment can be shown, even when startTimer is called from
        // the MQTT callback. Only one timer is kept: the old one is cancelled before it is
        // replaced.
        handler.post {
            // Always reset and restart the timer if called
            countdownTimer?.let {
                Log.d("SCREENSAVER TIMER INITED", true.toString())
                it.cancel()  // Stop the current timer
            }
            countdownTimer = ScreensaverCountDownTimer(timerDelay, this).apply {
                start()
            }
        }
    }

    private fun cancelTimer() {
        // The cancelled timer stays referenced; the next startTimer cancels it again harmlessly
        // and replaces it.
        countdownTimer?.cancel()
    }

    private fun setupSwipeListener(view: View) {
        // Define the gesture detector for handling swipe gestures
        val gestureDetector =
            GestureDetectorCompat(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // Determine if the fling was a vertical swipe with significant vertical velocity
                    val diffY = e2.y - (e1?.y ?: 0f)
                    if (abs(diffY) > 100 && abs(velocityY) > 100) { // Thresholds can be adjusted
                        if (diffY > 0) { // Swiping down
                            showActionBarForShort()
                        }
                        return true
                    }
                    return false
                }
            })

        // Apply the gesture detector to the given view
        view.setOnTouchListener { view, event ->
            val handled = gestureDetector.onTouchEvent(event)
            // Only gesture-handled events are consumed; everything else reaches the bar's normal
            // touch handling.
            if (handled) {
                // A handled swipe consumes the event
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Call performClick to handle accessibility and ensure onClick is considered
                    view.performClick()
                }
                true // Consuming the event here
            } else {
                false // Propagate further to allow standard click processing
            }
        }
    }

    //////////////
    // Navigation
    /////////////
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu resource lives under the xml resource folder, not menu.
        menuInflater.inflate(R.xml.menu_main, menu)
        return true
    }

    /**
     * Both known items return true to mark the selection consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                refreshDashboard()
            }

            R.id.action_settings -> {
                openSettings()
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    ////////////
    // Bluetooth
    ///////////
    private fun setupBluetoothPermissions() {
        // Get default Bluetooth adapter
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // A device without Bluetooth gives a null adapter, which counts as off, so nothing is
        // requested.
        val bluetoothOn = bluetoothAdapter?.isEnabled ?: false

        if (bluetoothOn) {
            // Setup permissions, dependent on android version
            var permissions = arrayOf<String>()
            // From Android 12 (API 31) the runtime BLUETOOTH_* permissions replace the older
            // BLUETOOTH and BLUETOOTH_ADMIN ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = arrayOf(
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            } else {
                permissions = arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
                )
            }

            // Check if permissions are already granted
            if (!hasPermissions(this, *permissions)) {
                // Request permissions for Bluetooth if not already granted
                ActivityCompat.requestPermissions(this, permissions, 1)
            }
        }
    }

    private fun hasPermissions(
        context: Context,
        vararg permissions: String
    ): Boolean {
        // all() is true for an empty array; here the array always holds two or three entries.
        return permissions.all {
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /////////////
    // Snackbars
    ////////////

    private fun showSnackbarMessage(message: String) {
        // android.R.id.content is the root of the activity's content, so the snackbar appears over
        // the WebView.
        val contentView = findViewById<View>(android.R.id.content)
        Snackbar.make(contentView, message, Snackbar.LENGTH_LONG).show()
    }

    /////////////
    // Misc
    /////////////

    fun openWebView(url: String, haKioskModeEnabled: Boolean, scale: Int) {
        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = WebViewClient()
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it is stale and goes to the network
        // only on a cache miss; refreshDashboard's reload is the way to force fresh content.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.javaScriptEnabled = true
        webView.settings.minimumFontSize = 5
        webView.settings.domStorageEnabled = true
        webView.settings.displayZoomControls = false
        webView.settings.allowContentAccess = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // The scale is a percentage: 150 shows the page at 1.5×.
        webView.setInitialScale(scale)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val finalUrl = if (haKioskModeEnabled) "$url?kiosk" else url
        webView.loadUrl(finalUrl)
    }

    private fun openSettings(): Boolean {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        startActivity(settingsIntent)
        return true
    }

    private fun loadUrlToWebView() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val url: String? = defaultSharedPreferences.getString("url", null)
        val haKioskMode = defaultSharedPreferences.getBoolean("ha_kiosk_mode", true)

        var zoom = defaultSharedPreferences.getString("dashboard_zoom", "150")
        var zoomScale = 150

        // Only a non-empty, all-digit string is parsed: "120" gives 120, while "", "1.5" or a null
        // value keep 150.
        if (zoom != null && zoom.isNotEmpty() && zoom.all { char -> char.isDigit() }) {
            zoomScale = Integer.parseInt(zoom)
        }

        openWebView(url.toString(), haKioskMode, zoomScale)
    }

    // Shows the webview or the no-url hint, and the top bar in fullscreen mode
    private fun setVisibilities() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val url = defaultSharedPreferences.getString("url", null)
        val fullscreenMode = defaultSharedPreferences.getBoolean("fullscreen_mode", false)

        val webview = findViewById<WebView>(R.id.webView)
        val noURL_linearLayout = findViewById<LinearLayout>(R.id.no_url)

        // handle url mode
        val topBar = findViewById<LinearLayout>(R.id.top_bar)
        if (url == null) {
            // we have no url saved so in url mode
            webview.visibility = View.GONE
            noURL_linearLayout.visibility = View.VISIBLE
        } else {
            noURL_linearLayout.visibility = View.GONE
            webview.visibility = View.VISIBLE
        }
        // The top bar is shown only in fullscreen mode; it is the surface that receives the
        // swipe-down gesture.
        if (fullscreenMode) {
            topBar.visibility = View.VISIBLE
        } else {
            topBar.visibility = View.GONE
        }
    }

    // Dark MODE
    private fun setDarkMode() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val darkMode = defaultSharedPreferences.getBoolean("dark_mode", false)

        // setDefaultNightMode applies app-wide, and AppCompat recreates started activities when
        // the mode actually changes.
        if (darkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    // Proximity
    private fun setProximityStuff() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val proximityMode = defaultSharedPreferences.getBoolean("proximity_mode", false)
        // Called on both create and resume. With the mode on but no proximity sensor,
        // getDefaultSensor returns null and nothing is registered or flagged.
        if (proximityMode) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
                proximitySensor = it
                sensorManager.registerListener(
                    sensorListener,
                    proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
                isProximitySensorListenerRegistered = true
                // Proximity sensor found
            }
        } else {
            // Turning the preference off unregisters the listener on the next resume.
            removeProximityListener()
        }
    }

    private fun removeProximityListener() {
        if (isProximitySensorListenerRegistered) {
            sensorManager.unregisterListener(sensorListener)
        }
    }

    // Fullscreen
    private fun setFullscreenMode() {
        FullscreenUtility.setFullscreenMode(this)
        showSwipeDownSnack()

    }

    private fun showSwipeDownSnack() {
        val now = System.currentTimeMillis()
        // Shows the hint at most once a minute. The first call shows it, since lastSnackTime
        // starts at 0. A resume 30 s later is skipped, and one 60 s or more after the last hint
        // shows it again.
        if (now - lastSnackTime < SNACK_INTERVAL) return

        lastSnackTime = now
        val swipeDownText = getString(R.string.swipe_down_to_open_settings)
        showSnackbarMessage(swipeDownText)
    }

    private fun hideActionBar() {
        // Check if fullscreen mode is enabled in SharedPreferences
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val isFullscreenEnabled = sharedPref.getBoolean("fullscreen_mode", false)

        // Outside fullscreen mode the bar is never hidden here, so after a swipe it stays visible.
        if (isFullscreenEnabled) {
            supportActionBar?.hide()
        }
    }

    private fun showActionBarForShort() {
        supportActionBar?.show()
        // Hide after delay
        Handler(Looper.getMainLooper()).postDelayed({
            hideActionBar()
        }, hideDelay)
    }

    // Misc
    private fun refreshDashboard(): Boolean {
        val webview = findViewById<WebView>(R.id.webView)
        webview.reload()
        return true
    }

    private fun initMQTTIfPossible() {
        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this)

        serverHostMQTT = sharedPreferences.getString("mqtt_server_address", "192.168.0.1") ?: "192.168.0.1"
        // An empty port falls back to 1883, "8883" gives 8883, and a non-numeric value throws
        // NumberFormatException from toInt.
        serverPortMQTT = sharedPreferences.getString("mqtt_server_port", "1883")?.takeIf { it.isNotEmpty() }?.toInt() ?: 1883
        userMQTT = sharedPreferences.getString("mqtt_server_user", "") ?: ""
        passwordMQTT = sharedPreferences.getString("mqtt_server_password", "") ?: ""
        topicMQTT = sharedPreferences.getString("mqtt_topic", "") ?: ""

        Log.e("MQTT", "mqttIsSetup is: $mqttIsSetup")

        // The fields above are refreshed on every call, but the client is built only once. Later
        // host, port or credential changes do not reach an existing client.
        if (mqttIsSetup) {
            return // client has already been built
        }

        // Host and topic are both required. Empty user and password still go through simpleAuth
        // with an empty username.
        if (serverHostMQTT.isNotEmpty() && topicMQTT.isNotEmpty()) {
            mqttIsSetup = true // Assume setup will proceed
            mqttClient = MqttClient.builder()
                .useMqttVersion3()
                .identifier(clientIdMQTT)
                .serverHost(serverHostMQTT)
                .serverPort(serverPortMQTT)
                .simpleAuth()
                .username(userMQTT)
                .password(passwordMQTT.toByteArray())
                .applySimpleAuth()
                .addConnectedListener(mqttClientConnectedListener)
                .addDisconnectedListener(mqttClientDisconnectedListener)
                .buildAsync()

        }
    }

    private fun connectMQTT() {
        if (!mqttIsSetup) {
            return
        }
        // connect() is asynchronous; whenComplete runs on a client thread once the broker answers
        // or the attempt fails.
        val future = mqttClient.connect()
        future.whenComplete { connAck, throwable ->
            if (throwable != null) {
                isMqttConnected = false
                Log.e("MQTT", "Connection failed: ${throwable.message}")
            } else {
                isMqttConnected = true
                Log.d("MQTT", "Connected to broker")
                // Subscribed once connected, also after a reconnect
                subscribeTopicMQTT()
            }
        }
    }

    private fun subscribeTopicMQTT() {
        if (!mqttIsSetup) {
            return
        }
        // The subscription uses QoS 1 (at least once), so a message may arrive more than once;
        // handling it twice only re-opens or re-closes the screensaver. Kotlin's String(ByteArray)
        // decodes the payload as UTF-8.
        val subscribeFuture =
            mqttClient.subscribeWith().topicFilter(topicMQTT).qos(MqttQos.AT_LEAST_ONCE)
                .callback { publish: Mqtt3Publish ->
                    val messageString =
                        String(publish.payloadAsBytes) // Convert payload bytes to String
                    Log.d(
                        "MQTT",
                        "Message received: ${String(publish.payloadAsBytes)} from topic: ${publish.topic}"
                    )

                    handleMQTTMessage(messageString)

                }
                .send()
        subscribeFuture.whenComplete { subAck, throwable ->
            if (throwable != null) {
                Log.e("MQTT", "Failed to subscribe to $topicMQTT")
            } else {
                Log.d("MQTT", "Subscribed to $topicMQTT")
                // This is the point where MQTT mode starts counting in canShowScreensaver.
                isMqttSubscribed = true
                val handler = Handler(Looper.getMainLooper())
                // The snackbar is posted to the main thread because this completion runs on a
                // client thread.
                handler.postDelayed({
                    val subscribedSuccessfullyText = getString(R.string.mqtt_subscribed_snack)
                    showSnackbarMessage(subscribedSuccessfullyText)
                }, 2000)
            }

        }

    }

    /**
     * Activity.onTouchEvent only receives touches that no view consumed, which is why this
     * detector duplicates the top bar's.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Required method to route touch events to GestureDetectorCompat
        event?.also { gestureDetectorCompat.onTouchEvent(it) }
        return super.onTouchEvent(event)
    }

    private fun handleMQTTMessage(mqttMessage: String) {
        // Invalid JSON throws JSONException here, on the client's callback thread.
        val jsonObject = JSONObject(mqttMessage)
        var mqttOpenScreenSaver = false
        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this)

        // The occupancy path is used only when the preference is on and the payload has a boolean
        // "occupancy". For example, {"occupancy": false} opens the screensaver. Every other
        // payload falls to "state", and getString throws if that key is missing. {"state":"OFF"}
        // opens, "ON" closes, and any other state leaves the flag false, which also closes.
        if (sharedPreferences.getBoolean("mqtt_topic_type_is_occupancy", true) && jsonObject.has("occupancy") && jsonObject.get(
                "occupancy"
            ) is Boolean
        ) {
            val isHomeOccupied = jsonObject.getBoolean("occupancy")
            Log.d("MQTT is occupancy", isHomeOccupied.toString())
            mqttOpenScreenSaver = !isHomeOccupied
        } else {
            val presenceState = jsonObject.getString("state")
            Log.d("MQTT is state", presenceState)
            when (presenceState) {
                "OFF" -> {
                    // no one in home, show screensaver
                    mqttOpenScreenSaver = true
                }

                "ON" -> {
                    //someone is home, do not show screensaver
                    mqttOpenScreenSaver = false
                }
            }
        }

        // topicTypeMQTT is assigned in updateMQTTVariableStates, which onResume and the preference
        // listener call.
        Log.d("MQTT", topicTypeMQTT)
        Log.d("MQTT SCREENSAVER OPEN", mqttOpenScreenSaver.toString())

        // The fragment is opened and closed on the main thread
        handler.post {
            if (mqttOpenScreenSaver) {
                openScreensaver()
            } else {
                closeScreensaver()
                // presence detected, restart the inactivity timer
                startTimer() // Start timer
            }
        }
    }

    /**
     * Internal so that ScreensaverCountDownTimer can call it. The tag lookup makes repeated calls
     * idempotent: a new fragment is added only when none exists. commitAllowingStateLoss lets the
     * commit go through even after the activity's state was saved, for example when an MQTT
     * message arrives while it is stopped, instead of throwing.
     */
    internal fun openScreensaver() {
        // Open screensaver if it's not already open
        val existingFragment =
            supportFragmentManager.findFragmentByTag("ScreenSaverFragment")
        when {
            existingFragment == null -> {
                val screenSaverFragment = ScreenSaverFragment()  // Creating new instance
                screenSaverFragment.setScreenSaverDismissListener(this)
                supportFragmentManager.beginTransaction()
                    .add(screenSaverFragment, "ScreenSaverFragment")
                    .disallowAddToBackStack()
                    .commitAllowingStateLoss()
            }

            // A fragment found by tag but no longer added is shown again instead of being
            // recreated.
            !existingFragment.isAdded -> {
                (existingFragment as? ScreenSaverFragment)?.show(
                    supportFragmentManager,
                    "ScreenSaverFragment"
                )
            }

            else -> {
                // If the fragment is already added and visible, do nothing
            }
        }
    }

    /**
     * The finishing or destroyed check matters because posted MQTT messages and sensor events can
     * still arrive while the activity is shutting down.
     */
    private fun closeScreensaver() {
        // Check if activity is finishing or destroyed
        if (isFinishing || isDestroyed) {
            // Activity is going away, do not touch the fragment
            return
        }
        // Check if screensaver fragment is currently open and close it
        val existingFragment = supportFragmentManager.findFragmentByTag("ScreenSaverFragment")
        if (existingFragment != null && existingFragment is ScreenSaverFragment) {
            Log.d("SCREENSAVER CLOSE", "fragment found")
            existingFragment.dismiss()
        }
    }


    /**
     * Refreshes the same fields as initMQTTIfPossible and also derives topicTypeMQTT from the
     * occupancy preference. It builds no client and only ever sets mqttIsSetup to true.
     */
    private fun updateMQTTVariableStates() {
        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this)

        serverHostMQTT =
            sharedPreferences.getString("mqtt_server_address", "192.168.0.52") ?: "192.168.0.52"
        serverPortMQTT = sharedPreferences.getString("mqtt_server_port", "1883")
            ?.takeIf { it.isNotEmpty() }?.let { Integer.parseInt(it) } ?: 1883
        userMQTT = sharedPreferences.getString("mqtt_server_user", "") ?: ""
        passwordMQTT = sharedPreferences.getString("mqtt_server_password", "") ?: ""
        topicMQTT = sharedPreferences.getString("mqtt_topic", "") ?: ""
        topicTypeMQTT =
            if (sharedPreferences.getBoolean("mqtt_topic_type_is_occupancy", true)) "occupancy" else "state"

        if (serverHostMQTT.isNotEmpty() && topicMQTT.isNotEmpty()) {
            mqttIsSetup = true
        }
    }
}
