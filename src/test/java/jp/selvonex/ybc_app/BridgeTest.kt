/*
 * Robolectric tests of how the web screen's page client handles the app's custom addresses and
 * outside links. Each test opens a screen and passes addresses to shouldOverrideUrlLoading as if a
 * page had sent them. It then checks the saved preferences, started intents, dialogs, loaded URLs
 * and evaluated scripts that follow. The helpers hide the shadow lookups: send asserts that an
 * address was consumed and returns the page view, and canHandle registers another app for an
 * intent so that handing the intent off can resolve.
 */
package jp.selvonex.ybc_app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit builds a new instance for every test, so each test starts from a fresh process state
     * with CompanyServer running.
     */
    private val app = startAppProcess()
    private val page = "https://www.station-portal.example/view/news/1.html"
    private val error = "file:///android_asset/error/index.html"

    private fun WebActivity.client(): WebViewClient = shadowOf(findViewById<WebView>(R.id.webView)).webViewClient

    /** A page at url in the web screen sends address to the app. */
    private fun WebActivity.send(address: String, url: String = page) = PageView(this, url).also {
        assertTrue(client().shouldOverrideUrlLoading(it, address))
    }

    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /**
     * Without a registered resolver the package manager finds no app for the intent, which is the
     * no-handler case that the tests also check.
     */
    private fun canHandle(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" } })

    @Test
    fun notificationCheckOffersSettingsOnlyWhenOff() {
        val web = webScreen(page).get()
        // Robolectric starts with notifications enabled, so no dialog is expected until they are
        // switched off.
        web.send("notification_check://")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        web.send("notification_check://")
        val button = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("通知設定", button.text)
        button.performClick()
        // The dialog button's handler is posted to the main looper, which must be idled before the
        // settings intent appears.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val settings = web.started()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun setKeepsValuesAndTheNotificationPageSubscribes() {
        val web = webScreen(page).get()
        // Values arrive as comma-separated key:value pairs, percent-encoded, and are stored
        // decoded.
        web.send("set://?name1:%E5%B1%B1%E7%94%B0,mail:taro%40example.jp")
        assertEquals("山田", app.savePrefs().getString("name1", ""))
        assertEquals("taro@example.jp", app.savePrefs().getString("mail", ""))
        // The same request sent from a page on another host leaves the stored mail unchanged.
        web.send("set://?mail:other%40example.jp", "https://www.search.example/")
        assertEquals("taro@example.jp", app.savePrefs().getString("mail", ""))

        val topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        val notificationPage = app.getString(R.string.url_notification)
        web.send("set://?switch:ON", notificationPage)
        // Topic changes are written to Firebase Messaging's operation queue asynchronously, so the
        // test waits first for the subscribe entry and then for the unsubscribe entry.
        waitFor { "${topics.getString("topic_operation_queue", "")}".contains("S!topic_android") }
        web.send("remove_set://?switch:OFF", notificationPage)
        waitFor { "${topics.getString("topic_operation_queue", "")}".contains("U!topic_android") }
        assertEquals("OFF", app.savePrefs().getString("switch", ""))
    }

    @Test
    fun easyWeatherReloadAndUserSetting() {
        val number = app.registered()
        val web = webScreen(page).get()
        web.send("easy_weather://")
        // With no weather region saved, the address uses code=default.
        assertEquals("https://www.app-host.example/view/weather/index.html?code=default", web.started().dataString)
        assertEquals(1, shadowOf(web.send("reload://")).reloadInvocations)

        web.send("user_setting://")
        val settings = shadowOf(web).nextStartedActivityForResult
        assertEquals(3, settings.requestCode)
        assertEquals(WebActivity::class.java.name, settings.intent.component!!.className)
        assertEquals("https://www.app-host.example/view/user_setting/", settings.intent.dataString)
        // Each RESULT_OK from the settings screen pushes the profile to the page through
        // set_app_profile. Its third argument follows the saved pref: it appears only once pref is
        // 13, and then it holds the prefecture name.
        shadowOf(web).receiveResult(settings.intent, Activity.RESULT_OK, null)
        val webView = web.findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("set_app_profile(\"$number\",\"-\" , \"\" ,"))
        app.savePrefs().edit().putString("pref", "13").commit()
        shadowOf(web).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("set_app_profile(\"$number\",\"-\" , \"東京都\" ,"))
    }

    @Test
    fun getAppFieldsAnswerFromTheProfile() {
        val number = app.registered()
        val web = webScreen(page).get()
        val answers = mapOf("address" to "", "birthday" to "")
        for ((field, answer) in answers) {
            // Each get_app_ request yields exactly one script, which calls the matching set_app_
            // function.
            assertEquals("set_app_$field(\"$answer\");", web.send("get_app_$field://").scripts.single())
        }
        app.savePrefs().edit().putString("version", "1.0.0").putString("name1", "山田").putString("name2", "太郎")
            .putString("year", "1990").putString("month", "4").putString("day", "1")
            .putString("postalCode1", "100").putString("postalCode2", "0001").putString("pref", "13")
            .putString("municipalities", "千代田区").putString("address1", "1-1")
            .putString("tel1", "03").putString("tel2", "1234").putString("tel3", "5678").putString("mail", "taro@example.jp").commit()
        // Answers are built from several keys. Year 1990, month 4 and day 1 join unpadded as
        // 199041, postal and phone parts join with hyphens, and the address ends with a space
        // after address1.
        val filled = mapOf("version" to "1.0.0", "code" to number, "name" to "山田 太郎", "birthday" to "199041",
            "postalCode" to "100-0001", "address" to "東京都 千代田区 1-1 ", "tel" to "03-1234-5678", "mailaddress" to "taro@example.jp")
        for ((field, answer) in filled) {
            assertEquals("set_app_$field(\"$answer\");", web.send("get_app_$field://").scripts.single())
        }
        val outside = web.send("get_app_code://", "https://www.search.example/")
        web.client().onPageFinished(outside, "https://www.search.example/")
        // A page on another host gets no script carrying the member number or the mail address,
        // even after onPageFinished runs.
        assertTrue(outside.scripts.none { it.contains(number) || it.contains("taro@example.jp") })
    }

    @Test
    fun schemesGoWhereTheCodeSends() {
        val web = webScreen(page).get()
        assertEquals(error, shadowOf(web.send("intent://scan/#Intent;scheme=zxing;end")).lastLoadedUrl)
        web.send("mailto:info@example.jp")
        // When no mail app resolves, a dialog is shown instead of starting an intent.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("メールを送信可能なアプリがありません"))
        canHandle(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@example.jp")))
        web.send("mailto:info@example.jp")
        assertEquals(Uri.parse("mailto:info@example.jp"), web.started().data)
        // The browser: prefix is stripped, and the rest of the address is opened outside the app.
        web.send("browser:https://www.example.jp/")
        assertEquals(Uri.parse("https://www.example.jp/"), web.started().data)
        web.send("tel:0120000000")
        assertEquals(Intent.ACTION_DIAL, web.started().action)
        canHandle(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=other.app")))
        web.client().shouldOverrideUrlLoading(PageView(web, page), "market://details?id=other.app")
        assertEquals(Uri.parse("market://details?id=other.app"), web.started().data)
        web.send("https://twitter.example/station")
        assertEquals(Uri.parse("https://twitter.example/station"), web.started().data)
        assertEquals(error, shadowOf(web.send(web.getString(R.string.url_location))).lastLoadedUrl)
        // A link on the app's own host returns false, so the WebView loads it itself.
        assertFalse(web.client().shouldOverrideUrlLoading(PageView(web, page), "https://www.station-portal.example/view/news/2.html"))
        web.send("close:")
        assertTrue(web.isFinishing)
    }

    @Test
    fun screenFromWebScreenSwitchesTheMainTab() {
        app.registered()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = webScreen(page).get()
        web.send("screen://news")
        assertTrue(web.isFinishing)
        // The web screen only records the target tab and finishes; the main screen switches tabs
        // when it resumes, here to page 2.
        assertEquals("news", app.savePrefs().getString("screen", ""))
        main.pause().resume()
        assertEquals(2, main.get().findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun tabLinksStayOnTheTabPageAndOpenTheWebScreenElsewhere() {
        app.registered()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val client = main.tab(1).mWebViewClient
        val link = "https://www.station-portal.example/view/news/2.html"
        // From exactly the tab's page the link stays in the tab. From the same page with a #more
        // fragment, the link opens the web screen instead.
        assertFalse(client.shouldOverrideUrlLoading(PageView(main, Menu.TOP.url), link))
        assertTrue(client.shouldOverrideUrlLoading(PageView(main, Menu.TOP.url + "#more"), link))
        // Earlier started intents that are not for WebActivity are skipped to reach the web
        // screen.
        val opened = generateSequence { main.started() }.first { it.component?.className == WebActivity::class.java.name }
        assertEquals(link, opened.dataString)
        assertTrue(client.shouldOverrideUrlLoading(PageView(main, Menu.TOP.url + "#more"), main.getString(R.string.url_location)))
        assertEquals(error, generateSequence { main.started() }.first { it.component != null }.dataString)
    }
}
