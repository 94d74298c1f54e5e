/*
 * Drives the my-page screen through its whole step flow in one ordered test. The screen opens with
 * the registered number as an id query and hands no steps before sign-in. It then signs in, gets
 * the activity permission, subscribes to cumulative step counts and answers check_step requests.
 * The steps come from the history that stepHistory writes before the test. The page's scripts are
 * caught by a PageView given to the screen's client. Each check depends on the sign-in and history
 * state left by the steps above it, so the order matters.
 */
package jp.selvonex.ybc_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * My page's steps, in a JVM of its own: Google sign-in keeps the last signed-in account in static
 * state that outlives a test's application.
 */
@RunWith(RobolectricTestRunner::class)
class MyPageStepsTest {
    private val app = startAppProcess()
    private val number = app.registered()
    private val myPage = app.getString(R.string.url_mypage)

    @Before
    fun history() = stepHistory()

    @Test
    fun myPageSignsInSubscribesAndHandsTodaysSteps() {
        // The number arrives as the end of the data address, and the screen turns it into an id
        // query, as the next assertion checks.
        val controller = Robolectric.buildActivity(MyPageActivity::class.java, Intent().setData(Uri.parse(myPage + number))).setup()
        val myPageActivity = controller.get()
        val webView = myPageActivity.findViewById<WebView>(R.id.webView)
        assertEquals("$myPage?id=$number", shadowOf(webView).lastLoadedUrl)

        val page = PageView(myPageActivity, "$myPage?id=$number")
        // Before sign-in, the slash form of check_step must produce no script at all.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(page, "check_step:?from=2026/12/16/00:00:00&to=2026/12/17/23:59:59")
        settle()
        assertTrue(page.scripts.isEmpty())
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(page, "start_step://"))
        // The request code is 300, so startedForResult skips any other started-for-result activity
        // queued before it.
        val signIn = startedForResult(myPageActivity, 300)
        val permission = shadowOf(myPageActivity).lastRequestedPermission
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, permission.requestedPermissions.single())
        shadowOf(myPageActivity).receiveResult(signIn.intent, Activity.RESULT_OK, app.signInResult(true))
        myPageActivity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { shadowOf(webView).lastEvaluatedJavascript == "get_step()" }
        assertEquals(DataType.TYPE_STEP_COUNT_CUMULATIVE, Fitness.subscriptions.single())

        // After pause and resume, get_step() is still the last script evaluated.
        controller.pause().resume()
        assertEquals("get_step()", shadowOf(webView).lastEvaluatedJavascript)

        val client = shadowOf(webView).webViewClient
        // The dash form with percent-encoded spaces gets its answer as a script: 1234 is 1000 +
        // 234 from today's entries, with yesterday's 500 left out.
        client.shouldOverrideUrlLoading(page, "check_step://?from=2026-12-16%2000:00:00&to=2026-12-17%2023:59:59")
        waitFor { page.scripts.isNotEmpty() }
        assertEquals("setSteps(1234)", page.scripts.single())
        ShadowLog.clear()
        // The slash form is taken (true) but leaves no script; its handling is seen only through a
        // log under the addOnSuccessListener tag, which is cleared first.
        assertTrue(client.shouldOverrideUrlLoading(page, "check_step:?from=2026/12/16/00:00:00&to=2026/12/17/23:59:59"))
        waitFor { ShadowLog.getLogsForTag("addOnSuccessListener").isNotEmpty() }

        // With the history emptied, the same request answers setSteps(0).
        Fitness.clearHistory()
        client.shouldOverrideUrlLoading(page, "check_step://?from=2026-12-16%2000:00:00&to=2026-12-17%2023:59:59")
        waitFor { page.scripts.size == 2 }
        assertEquals("setSteps(0)", page.scripts.last())

        // The from value here lacks seconds, so no third script may appear even after waiting and
        // running the main looper.
        client.shouldOverrideUrlLoading(page, "check_step://?from=2026-12-16%2000:00&to=2026-12-17%2023:59:59")
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, page.scripts.size)
    }
}
