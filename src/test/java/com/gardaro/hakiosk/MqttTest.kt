/*
 * Runs the dashboard against an embedded Moquette broker. Before each test, the broker starts on a
 * free local port, and the app's MQTT preferences are pointed at it. Each test then publishes JSON
 * presence messages from the broker side. Tests wait for the "subscribed" snackbar before
 * publishing, because at QoS 0 the broker drops a message that no subscriber exists for yet.
 * waitFor keeps idling the main looper while the MQTT client works on other threads.
 */
package com.gardaro.hakiosk

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.net.ServerSocket
import java.time.Duration
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app against a real MQTT broker in this JVM, on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MqttTest {
    private val broker = Server()
    private val topic = "home/presence"

    @Before
    fun startBroker() {
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // broker can bind the same one.
        val port = ServerSocket(0).use { it.localPort }
        // Anonymous clients are allowed and persistence is off, so no session or message outlives
        // the test.
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "$port")
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
        }))
        setPrefs(
            "mqtt_server_address" to "127.0.0.1", "mqtt_server_port" to "$port",
            "mqtt_server_user" to "kiosk", "mqtt_server_password" to "secret", "mqtt_topic" to topic
        )
    }

    @After
    fun tearDown() {
        closeAll()
        // The broker stops after the activities are destroyed, so their clients disconnect first.
        broker.stopServer()
    }

    private fun startSubscribed() =
        launch(DashboardActivity::class.java).setup().get().also { waitSubscribed(it) }

    /** Waits for the "subscribed" snackbar. */
    private fun waitSubscribed(activity: DashboardActivity) {
        val subscribed = activity.getString(R.string.mqtt_subscribed_snack)
        assertTrue(waitFor {
            idle(Duration.ofMillis(100))
            showsText(activity, subscribed)
        })
    }

    private fun publish(payload: String) {
        // internalPublish sends from inside the broker under the client id "test", at QoS 0, to
        // the topic's current subscribers.
        broker.internalPublish(
            MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.toByteArray())).build(), "test"
        )
    }

    @Test
    fun eachDashboardHasItsOwnConnectionUntilItIsDestroyed() {
        val first = startSubscribed()
        val second = startSubscribed()
        // One message reaches both dashboards, since each holds its own subscription.
        publish("""{"state":"OFF"}""")
        assertTrue(waitFor { screensaverShows(first) && screensaverShows(second) })

        // Destroying the activities must leave the broker with no connected client.
        closeAll()
        assertTrue(waitFor { broker.listConnectedClients().isEmpty() })
    }

    @Test
    fun brokerSetAfterTheStartIsSubscribedOnResume() {
        // With an empty topic nothing is subscribed at start; the topic set later is used on
        // resume.
        setPrefs("mqtt_topic" to "")
        val controller = launch(DashboardActivity::class.java).setup()
        setPrefs("mqtt_topic" to topic)
        controller.pause().resume()
        waitSubscribed(controller.get())
    }

    @Test
    fun occupancyMessagesOpenAndCloseTheScreensaver() {
        val activity = startSubscribed()

        publish("""{"occupancy":false}""")
        assertTrue(waitFor { screensaverShows(activity) })
        publish("""{"occupancy":true}""")
        assertTrue(waitFor { screensaver(activity) == null })
        // Without a boolean occupancy the state is read.
        publish("""{"occupancy":"unknown","state":"OFF"}""")
        assertTrue(waitFor { screensaverShows(activity) })
    }

    @Test
    fun stateMessagesOpenAndCloseTheScreensaver() {
        setPrefs("mqtt_topic_type_is_occupancy" to false)
        val activity = startSubscribed()

        // In state mode the occupancy field is ignored, and "OFF" opens the screensaver.
        publish("""{"occupancy":true,"state":"OFF"}""")
        assertTrue(waitFor { screensaverShows(activity) })
        publish("""{"state":"ON"}""")
        assertTrue(waitFor { screensaver(activity) == null })
    }

    @Test
    fun inMqttModeAPresenceMessageStartsTheTimer() {
        setPrefs("screensaver_mqtt_mode" to true)
        val activity = startSubscribed()
        publish("""{"state":"OFF"}""")
        assertTrue(waitFor { screensaverShows(activity) })

        publish("""{"state":"ON"}""")
        assertTrue(waitFor { screensaver(activity) == null })
        // In MQTT mode a presence message starts the inactivity timer, so 61 s after "ON" the
        // screensaver opens again with the default delay.
        idle(Duration.ofSeconds(61))
        assertTrue(screensaverShows(activity))
    }
}
