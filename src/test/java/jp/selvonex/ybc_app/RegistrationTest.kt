package jp.selvonex.ybc_app

import android.content.Context
import android.content.Intent
import android.os.Looper
import companyserver.CompanyServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    @Test
    fun freshInstallGetsNumberAndOpensMain() {
        startAppProcess()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("screen", "news")).setup().get()
        val prefs = splash.getSharedPreferences("Save", Context.MODE_PRIVATE)
        waitFor { prefs.getString("number", "") != "" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("news", next.getStringExtra("screen"))
        assertEquals("1.0.0", prefs.getString("version", ""))
    }
}
