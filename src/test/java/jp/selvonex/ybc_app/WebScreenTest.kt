/*
 * Checks the web screen and the tab web views through their clients, called directly. This covers
 * loading, history buttons and back key handling, and reload from the error page. It also covers
 * pull-to-refresh, full-screen video, the file chooser and geolocation prompts, and the scripts
 * run when a page finishes. New windows and their link handling, JS alert and confirm, and closing
 * full screen with main's back key are checked too. Shared preferences from savePrefs feed many of
 * these scripts, so each test stores its values before building the screen or finishing the page.
 * PageView captures scripts where the real WebView's record keeps only the last one.
 */
package jp.selvonex.ybc_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.firebase.analytics.FirebaseAnalytics
import jp.selvonex.ybc_app.ui.main.AppWebChromeClient
import jp.selvonex.ybc_app.ui.main.AppWebClient
import jp.selvonex.ybc_app.ui.main.CustomSwipeToRefresh
import jp.selvonex.ybc_app.ui.main.WebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private val app = startAppProcess()
    private val page = "https://www.station-portal.example/view/news/1.html"

    /**
     * These casts make a test fail at once if the screen installs clients of another type.
     */
    private fun WebActivity.webView() = findViewById<WebView>(R.id.webView)

    private fun WebActivity.client() = shadowOf(webView()).webViewClient as AppWebClient

    private fun WebActivity.chrome() = shadowOf(webView()).webChromeClient as AppWebChromeClient

    @Test
    fun loadsWithAgentButtonsAndHistory() {
        val web = webScreen(page).get()
        val webView = web.webView()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(web.findViewById<View>(R.id.swipeRefreshLayout).height > 0)
        assertTrue(webView.settings.userAgentString.endsWith(" YBC-app"))

        web.client().onPageStarted(webView, page, null)
        web.client().onPageFinished(webView, page)
        // With no back or forward history, both buttons are dimmed to half alpha.
        assertEquals(0.5f, web.findViewById<View>(R.id.backButton).alpha)
        assertEquals(0.5f, web.findViewById<View>(R.id.forwardButton).alpha)
        assertEquals(page, app.savePrefs().getString("preUrl", ""))
        // Only the most recent analytics event is checked, since earlier events may come from
        // screen startup.
        assertEquals(listOf("showWebview_Android"), FirebaseAnalytics.getInstance(web).events.takeLast(1).map { it.first })
        assertEquals(page, FirebaseAnalytics.getInstance(web).events.last().second!!.getString("url"))

        web.onForwardClick(webView)
        // With no forward history, pressing forward does nothing.
        assertEquals(0, shadowOf(webView).goForwardInvocations)
        shadowOf(webView).setCanGoBack(true)
        web.client().onPageFinished(webView, page)
        assertEquals(1.0f, web.findViewById<View>(R.id.backButton).alpha)
        web.onPreClick(webView)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        web.onBackPressed()
        // While the view can go back, the back key goes back in the page instead of closing the
        // screen.
        assertEquals(2, shadowOf(webView).goBackInvocations)
        web.onReloadClick(webView)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        shadowOf(webView).setCanGoBack(false)
        web.onBackPressed()
        // Once there is no history, the back key finishes the screen.
        assertTrue(web.isFinishing)
    }

    @Test
    fun errorPageReloadGoesToTheKeptAddress() {
        app.savePrefs().edit().putString("preUrl", page).commit()
        val web = webScreen("file:///android_asset/error/index.html").get()
        // On the bundled error page, reload loads the kept preUrl, not the error page itself.
        web.onReloadClick(web.webView())
        assertEquals(page, shadowOf(web.webView()).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshKeepsToVerticalDragsAndSkipsTheProgrammePage() {
        val web = webScreen(page).get()
        val swipe = web.findViewById<CustomSwipeToRefresh>(R.id.swipeRefreshLayout)
        fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
        swipe.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10f, 10f))
        // A drag of 190 across and 20 down counts as horizontal, so it is not intercepted and
        // reload stays off.
        assertFalse(swipe.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 200f, 30f)))
        assertFalse(swipe.reloadable)
        swipe.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10f, 10f))
        // A drag of 2 across and 190 down counts as vertical and turns reload on.
        swipe.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 12f, 200f))
        assertTrue(swipe.reloadable)

        swipe.uri = Uri.parse("https://www.station.example/tv/tvpro/")
        swipe.reloadable = false
        // On the programme page, even a down event is not intercepted, and reload stays off.
        assertFalse(swipe.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10f, 10f)))
        assertFalse(swipe.reloadable)
    }

    @Test
    fun fullScreenVideoEntersAndTheBackKeyLeaves() {
        val web = webScreen(page).get()
        val chrome = web.chrome()
        val video = View(web)
        // The callback hides the view again, so the back key has something to call.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { chrome.onHideCustomView() })
        val frame = web.findViewById<FrameLayout>(R.id.fullscreen)
        assertEquals(View.VISIBLE, frame.visibility)
        assertEquals(video, frame.getChildAt(0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, web.requestedOrientation)
        // Full screen opens the orientation to the user's choice and sets the fullscreen window
        // flag.
        assertTrue(web.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        web.onBackPressed()
        assertEquals(View.GONE, frame.visibility)
        // Leaving full screen returns the orientation to portrait and consumes the back key, so
        // the screen stays open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.requestedOrientation)
        assertFalse(web.isFinishing)
    }

    @Test
    fun fileChooserAsksPermissionAndHandsTheFileBack() {
        val web = webScreen(page).get()
        val chosen = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen.add(it) }
        web.chrome().onShowFileChooser(web.webView(), callback, null)
        val request = shadowOf(web).lastRequestedPermission
        // Without the image permission, the chooser first asks under code 202.
        assertEquals(202, request.requestCode)
        web.onRequestPermissionsResult(202, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(web).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        // The chosen file's data address is handed back as a one-element array.
        assertEquals(Uri.parse("content://files/1"), chosen.single()!!.single())

        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        web.chrome().onShowFileChooser(web.webView(), callback, null)
        // With the permission already granted, the chooser starts at once, and a cancel hands back
        // null.
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, chosen.last())
    }

    @Test
    fun geolocationAsksAndAnswersThePage() {
        val web = webScreen(page).get()
        val answers = mutableListOf<Boolean>()
        web.chrome().onGeolocationPermissionsShowPrompt("https://map.example", GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) })
        val request = shadowOf(web).lastRequestedPermission
        assertEquals(201, request.requestCode)
        // A denial under code 201 answers the page with false.
        web.onRequestPermissionsResult(201, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With fine location already granted, the prompt answers true without asking.
        web.chrome().onGeolocationPermissionsShowPrompt("https://map.example", GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) })
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun pageFinishedKeepsFillsAndHidesLater() {
        val number = app.registered()
        app.savePrefs().edit().putString("name1", "山田").putString("name2", "太郎").putString("mail", "taro@example.jp")
            .putString("pref", "13").putString("tel1", "03").putString("tel2", "1234").putString("tel3", "5678").commit()
        val web = webScreen(page).get()
        val form = PageView(web, "https://www.station-portal.example/entry_up/form.html")
        web.client().onPageFinished(form, form.url)
        // The name is filled as name1, a space, then name2.
        assertTrue(form.scripts.contains("\$(\"#name\").val(\"山田 太郎\");"))
        assertTrue(form.scripts.contains("\$(\"#mailaddress\").val(\"taro@example.jp\");"))

        val photo = PageView(web, "https://www.station-portal.example/photo/1.png")
        web.client().onPageFinished(photo, photo.url)
        val profile = photo.scripts.first { it.startsWith("set_app_profile(") }
        // The profile call carries the registered number, "-" and the prefecture name for the
        // stored pref "13".
        assertTrue(profile.startsWith("set_app_profile(\"$number\",\"-\" , \"東京都\""))
        assertTrue(photo.settings.builtInZoomControls)
        assertTrue(photo.scripts.any { it.contains("width=device-width") })
        // The header-hiding scripts are delayed, so the test first sleeps past the delay and then
        // polls for them.
        Thread.sleep(1500)
        waitFor { photo.scripts.any { it.contains("main-header')") } }
        assertTrue(photo.scripts.any { it.contains("default-header-wrapper") })
    }

    @Test
    fun tabThatAPushOpenedAddsPoints() {
        val number = app.registered()
        app.savePrefs().edit().putString("nickname", "たろう").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // pushUrl is set only after main starts, so the tab's page finish sees the value "top".
        app.savePrefs().edit().putString("pushUrl", "top").commit()
        val tab = main.tab(1)
        val page = PageView(main, Menu.TOP.url)
        tab.mWebViewClient.onPageFinished(page, Menu.TOP.url)
        // The page gets a top_add_point call with the number and nickname, and its viewport is
        // fixed at width 375.
        assertTrue(page.scripts.contains("top_add_point(\"$number\",\"たろう\")"))
        assertTrue(page.scripts.any { it.contains("width=375") })
    }

    @Test
    fun newWindowsHandleTheirLinks() {
        app.registered()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = main.tab(1)
        val parent = tab.requireView().findViewById<WebView>(R.id.webView)
        val message = Message.obtain(android.os.Handler(Looper.getMainLooper())).apply { obj = parent.WebViewTransport() }
        // Returning true and putting a new view into the transport opens the window; the child's
        // client then handles its links.
        assertTrue(tab.mWebChromeClient.onCreateWindow(parent, false, true, message))
        val child = (message.obj as WebView.WebViewTransport).webView
        val client = shadowOf(child).webViewClient
        val started = { shadowOf(main).nextStartedActivity }

        assertTrue(client.shouldOverrideUrlLoading(child, "tel:0120000000"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        // A menu address stays in the child window (false); other sites open in a web screen or an
        // outside app.
        assertFalse(client.shouldOverrideUrlLoading(child, Menu.NEWS.url))
        assertTrue(client.shouldOverrideUrlLoading(child, "https://partner-site.example/a"))
        assertEquals(WebActivity::class.java.name, started().component!!.className)
        assertTrue(client.shouldOverrideUrlLoading(child, "https://www.search.example/"))
        assertEquals(Intent.ACTION_VIEW, started().action)
        assertTrue(client.shouldOverrideUrlLoading(child, "https://www.station-portal.example/get_app_code://"))
        // On portal addresses the get_app_* links are answered with scripts, built from the
        // number, the three tel parts joined by dashes, and an empty birthday when none is stored.
        assertEquals("set_app_code(\"${app.savePrefs().getString("number", "")}\");", shadowOf(child).lastEvaluatedJavascript)
        app.savePrefs().edit().putString("tel1", "03").putString("tel2", "1").putString("tel3", "2").commit()
        client.shouldOverrideUrlLoading(child, "https://www.station-portal.example/get_app_tel://")
        assertEquals("set_app_tel(\"03-1-2\");", shadowOf(child).lastEvaluatedJavascript)
        client.shouldOverrideUrlLoading(child, "https://www.station-portal.example/get_app_birthday://")
        assertEquals("set_app_birthday(\"\");", shadowOf(child).lastEvaluatedJavascript)
        child.loadUrl("https://www.search.example/")
        client.shouldOverrideUrlLoading(child, "https://www.station-portal.example/get_app_code://")
        // Once the child is on another site, get_app_code is not answered, and the last script
        // stays the birthday one.
        assertEquals("set_app_birthday(\"\");", shadowOf(child).lastEvaluatedJavascript)

        assertTrue(client.shouldOverrideUrlLoading(child, "screen://news"))
        assertEquals(2, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem)
        // From here an activity start that no app can resolve throws, so the link to an unknown
        // scheme must not be started at all.
        shadowOf(main.application).checkActivities(true)
        client.shouldOverrideUrlLoading(child, "other-app://open")
        assertTrue(generateSequence(started).none { it.scheme == "other-app" })
    }

    @Test
    fun newWindowInTheWebScreenStartsWalkAndSwitchesTab() {
        val web = webScreen(page).get()
        val parent = web.webView()
        val message = Message.obtain(android.os.Handler(Looper.getMainLooper())).apply { obj = parent.WebViewTransport() }
        web.chrome().onCreateWindow(parent, false, true, message)
        val child = (message.obj as WebView.WebViewTransport).webView
        shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, "startwalk://")
        // The startwalk link asks for the activity recognition permission.
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(web).lastRequestedPermission.requestedPermissions.single())
        assertTrue(shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, "screen://present"))
        assertEquals("present", app.savePrefs().getString("screen", ""))
        // From the web screen, a screen link saves the chosen screen and finishes, leaving main to
        // switch tabs.
        assertTrue(web.isFinishing)
    }

    @Test
    fun alertAndConfirmAnswerThePage() {
        val web = webScreen(page).get()
        val answers = mutableListOf<String>()
        // Each result records "ok" or "cancel" when it completes through the receiver.
        fun result() = JsResult(object : JsResult.ResultReceiver {
            override fun onJsResultComplete(result: JsResult) {
                answers.add(if (result.result) "ok" else "cancel")
            }
        })
        web.chrome().onJsAlert(web.webView(), page, "お知らせ", result())
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("お知らせ", shadowOf(alert).message)
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val confirmResult = result()
        web.chrome().onJsConfirm(web.webView(), page, "削除しますか？", confirmResult)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("削除しますか？", shadowOf(confirm).message)
        confirm.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ok"), answers)
        // Cancelling the confirm is recorded by the shadow, not by the receiver, so the answers
        // hold only the alert's "ok".
        assertTrue(shadowOf(confirmResult).wasCancelled())
    }

    @Test
    fun tabFullScreenClosesWithMainBackKey() {
        app.registered()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first WebFragment found is the tab whose full screen is opened below.
        val tab = main.supportFragmentManager.fragments.filterIsInstance<WebFragment>().first()
        var hidden = 0
        tab.mWebChromeClient.onShowCustomView(View(main), WebChromeClient.CustomViewCallback { hidden++; tab.mWebChromeClient.onHideCustomView() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.fullscreen).visibility)
        main.onBackPressedDispatcher.onBackPressed()
        // Main's back key calls the custom view callback exactly once, which hides the full screen
        // while main stays open.
        assertEquals(1, hidden)
        assertEquals(View.GONE, main.findViewById<View>(R.id.fullscreen).visibility)
        assertFalse(main.isFinishing)
    }
}
