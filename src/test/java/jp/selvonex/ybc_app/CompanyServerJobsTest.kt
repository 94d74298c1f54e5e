/*
 * Robolectric tests of the app's work with CompanyServer: registration at splash, error dialogs
 * when the server is stopped or answers empty, the weather image, push token upload and sharing.
 * Server calls finish on other threads, so the tests use waitFor before checking preferences,
 * dialogs and started intents; waitFor also fails if any thread crashed.
 */
package jp.selvonex.ybc_app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import companyserver.CompanyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CompanyServerJobsTest {
    private val app = startAppProcess()

    @Test
    fun freshInstallGetsNumberAndOpensMain() {
        // The screen extra given to splash must be passed on to the main screen.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("screen", "news")).setup().get()
        val next = splash.nextScreen()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("news", next.getStringExtra("screen"))
        // A fresh install also records the app version.
        assertEquals("1.0.0", app.savePrefs().getString("version", ""))
    }

    @Test
    fun serverDownShowsErrorAndRetrySucceeds() {
        CompanyServer.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The error dialog appears only after the failed background call returns, hence the wait.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue("${dialog.findViewById<TextView>(android.R.id.message)!!.text}".startsWith("通信エラー"))
        CompanyServer.start()
        // The positive button retries registration against the restarted server.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, splash.nextScreen().component!!.className)
        // A successful retry stores a member number.
        assertTrue(app.savePrefs().getString("number", "") != "")
    }

    @Test
    fun emptyAnswersOfAnUnavailableServerShowErrorAndCrashNothing() {
        // With unavailable set, the server keeps running, but its empty answers must lead to the
        // same error dialog and crash nothing.
        CompanyServer.unavailable = true
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue("${dialog.findViewById<TextView>(android.R.id.message)!!.text}".startsWith("通信エラー"))

        app.registered()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = webScreen("https://www.station-portal.example/view/tab/top.html").get()
        val webView = web.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "ybc-share://")
        // settle gives the share request time to fail and reports any crash; no chooser may be
        // started.
        settle(1500)
        assertTrue(generateSequence { shadowOf(web).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
    }

    @Test
    fun weatherImageIsDrawnAndUnknownRegionShowsReason() {
        app.registered()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<ImageButton>(R.id.imageButton2)
        waitFor { button.drawable != null }
        // The weather image is decoded and drawn 64 pixels wide.
        assertEquals(64, (button.drawable as BitmapDrawable).bitmap.width)

        app.savePrefs().edit().putString("weather", "99").commit()
        // Reloading with region 99 must show a dialog that names the region.
        main.webReload()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("地域「99」の天気図はありません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun newTokenIsSentOnceAndKept() {
        val number = app.registered()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { app.savePrefs().getString("token", "") != "" }
        // The token saved locally must be the same one the server received for this member.
        assertEquals(app.savePrefs().getString("token", ""), CompanyServer.tokens[number])

        CompanyServer.tokens.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second start has time to send a token, yet the server receives nothing because the
        // saved token is unchanged.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(CompanyServer.tokens[number])
    }

    @Test
    fun shareOffersTheServersImageAndText() {
        val number = app.registered()
        val controller = webScreen("https://www.station-portal.example/view/tab/top.html")
        val web = controller.get()
        val webView = web.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "ybc-share://")
        waitFor { shadowOf(web).peekNextStartedActivity() != null }
        val chooser = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("会員番号 $number さんからのおすすめです。", share.getStringExtra(Intent.EXTRA_TEXT))
        // The shared image is kept as a content URI while the screen stays in the foreground.
        val saved = web.mWebViewClient.path
        assertTrue(saved.startsWith("content://"))

        controller.pause().resume()
        assertEquals("", web.mWebViewClient.path)
        // Resuming clears the path and deletes the content behind that URI.
        assertTrue(shadowOf(web.contentResolver).deletedUris.contains(Uri.parse(saved)))
    }

    @Test
    fun shareForUnknownMemberShowsReason() {
        // Member number 999 is not registered on the server.
        app.savePrefs().edit().putString("number", "999").commit()
        val web = webScreen("https://www.station-portal.example/view/tab/top.html").get()
        val webView = web.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "ybc-share://")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("会員番号が登録されていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
