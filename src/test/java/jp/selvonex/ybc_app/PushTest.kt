/*
 * Checks push messaging end to end. Starting the main screen subscribes to both topics, and a
 * stored switch of "OFF" unsubscribes from them instead. The push settings switch shows, saves and
 * applies that same choice. Incoming messages become notifications whose taps reopen the main
 * screen on a tab and web page. Topic changes are read from firebase-messaging's own
 * pending-operation queue, which is why the checks poll with waitFor rather than asserting at
 * once.
 */
package jp.selvonex.ybc_app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Switch
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import jp.selvonex.ybc_app.fcm.MyFirebaseMessagingService
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = startAppProcess()

    /** The topic operations that firebase-messaging keeps for its server. */
    private fun topicOperations() = "${app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "")}"

    /**
     * A message with a title is built as a notification message, using the gcm.n.* keys with a
     * body of the title plus " の本文". A null title leaves only the data keys, which makes the
     * message data-only.
     */
    private fun message(title: String?, data: Map<String, String>) = RemoteMessage(Bundle().apply {
        if (title != null) {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", "$title の本文")
        }
        data.forEach { (key, value) -> putString(key, value) }
    })

    @Test
    fun startSubscribesBothTopicsAndSwitchOffUnsubscribes() {
        app.registered()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // In the queue the test looks for, an "S!" prefix marks a subscribe and a "U!" prefix
        // marks an unsubscribe, for each of topic_all and topic_android.
        waitFor { topicOperations().contains("S!topic_all") && topicOperations().contains("S!topic_android") }

        app.savePrefs().edit().putString("switch", "OFF").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { topicOperations().contains("U!topic_all") && topicOperations().contains("U!topic_android") }
    }

    @Test
    fun pushSettingsSwitchShowsSavesAndSubscribes() {
        // Resolving the component confirms that PushActivity is declared in the manifest before it
        // is built.
        val component = app.packageManager.getActivityInfo(android.content.ComponentName(app, PushActivity::class.java), 0)
        assertEquals(PushActivity::class.java.name, component.name)
        app.savePrefs().edit().putString("switch", "OFF").commit()
        val push = Robolectric.buildActivity(PushActivity::class.java).setup().get()
        val switch = push.findViewById<Switch>(R.id.switchButton)
        assertFalse(switch.isChecked)
        switch.isChecked = true
        // The new value is checked right after the switch changes, so it must be saved
        // synchronously; the topic change may come later.
        assertEquals("ON", app.savePrefs().getString("switch", ""))
        waitFor { topicOperations().contains("S!topic_all") && topicOperations().contains("S!topic_android") }
        switch.isChecked = false
        assertEquals("OFF", app.savePrefs().getString("switch", ""))
        waitFor { topicOperations().contains("U!topic_all") && topicOperations().contains("U!topic_android") }
        push.onBackClick(switch)
        assertTrue(push.isFinishing)
        app.savePrefs().edit().remove("switch").commit()
        // When no "switch" value is stored, the switch starts checked.
        assertTrue(Robolectric.buildActivity(PushActivity::class.java).setup().get().findViewById<Switch>(R.id.switchButton).isChecked)
    }

    @Test
    fun messagesBecomeNotificationsThatOpenMain() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A data-only message must post nothing.
        service.onMessageReceived(message(null, mapOf("url" to "https://www.station-portal.example/view/news/3.html")))
        assertEquals(0, shadowOf(manager).allNotifications.size)

        val article = "https://www.station-portal.example/view/news/3.html"
        val location = app.getString(R.string.url_location)
        service.onMessageReceived(message("ニュース速報", mapOf("url" to article, "screen" to "news")))
        service.onMessageReceived(message("QRキャンペーン", mapOf("url" to location, "screen" to "top")))
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.channel_id)))
        val posted = shadowOf(manager).allNotifications
        assertEquals(listOf("ニュース速報", "QRキャンペーン"), posted.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) })
        assertEquals("ニュース速報 の本文", posted[0].extras.getString(NotificationCompat.EXTRA_TEXT))
        val taps = posted.map { shadowOf(it.contentIntent).savedIntent }
        assertEquals(MainActivity::class.java.name, taps[0].component!!.className)
        assertEquals("news", taps[0].getStringExtra("screen"))
        assertEquals(article, taps[0].getStringExtra("url"))
        // The extra is the string "true", not a boolean.
        assertEquals("true", taps[0].getStringExtra("foreground"))
        assertFalse(taps[0].hasExtra("qr"))
        // Only the "top" screen with the location address gets qr="qr"; the news tap gets none.
        assertEquals("qr", taps[1].getStringExtra("qr"))

        app.registered()
        // The news tap is expected to open a dated page, not the article address. The date is
        // today shifted back 4 hours, so at 03:00 it is still the previous day's date.
        val date = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.HOUR, -4) }.time)
        val expected = listOf(2 to "https://www.station-portal.example/view//$date.html", 1 to location)
        for ((tap, opened) in taps.zip(expected)) {
            val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
            assertEquals(opened.first, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem)
            // Started activities are drained until the first WebActivity, skipping any others the
            // main screen started.
            val web = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == WebActivity::class.java.name }
            assertEquals(opened.second, web.dataString)
        }
        app.savePrefs().edit().putString("easy", "1").commit()
        val easy = Robolectric.buildActivity(MainActivity::class.java, taps[1]).setup().get()
        // Even with "easy" set to "1", the qr tap opens exactly one web screen.
        assertEquals(1, generateSequence { shadowOf(easy).nextStartedActivity }.count { it.component?.className == WebActivity::class.java.name })
    }

    @Test
    fun fitnessServiceLogsThatItStarted() {
        val controller = Robolectric.buildService(FitnessServisce::class.java, Intent(app, FitnessServisce::class.java)).create()
        controller.startCommand(0, 1)
        waitFor { ShadowLog.getLogsForTag("ServiceExample").any { it.msg == "Intent Service started" } }
    }
}
