package jp.selvonex.ybc_app

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.tabs.TabLayout
import companyserver.CompanyServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun tabsLoadTheirPages() {
        val context = startAppProcess()
        org.robolectric.shadows.ShadowLog.stream = System.out
        println("apps: " + com.google.firebase.FirebaseApp.getApps(context))
        println("id: " + context.resources.getIdentifier("google_app_id", "string", context.packageName))
        context.getSharedPreferences("Save", Context.MODE_PRIVATE).edit()
            .putString("number", CompanyServer.register()).putString("tutorial", "done").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(13, tabs.tabCount)
        val web = main.findViewById<WebView>(R.id.webView)
        println(shadowOf(web).lastLoadedUrl)
    }
}
