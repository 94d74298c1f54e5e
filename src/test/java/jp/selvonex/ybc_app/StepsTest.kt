/*
 * Checks how steps are gathered from the main tab and from the web screen. Each test starts from
 * the same step history and with no last signed-in account. Sign-in results are built by
 * signInResult, and the launched screen is found by its request code. The shared helpers at the
 * end of the file are also used by MyPageStepsTest.
 */
package jp.selvonex.ybc_app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StepsTest {
    private val app = startAppProcess().also { it.registered() }

    @Before
    fun historyAndNoSignedInAccount() {
        stepHistory()
        // The last signed-in account is static and outlives a test's application, so it is cleared
        // here to stop one test's sign-in from leaking into the next.
        zbn.zbc(app).zbd()
    }

    @Test
    fun mainSignInRunsTheFitnessTaskUnlessRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = main.tab(1)
        tab.mWebViewClient.shouldOverrideUrlLoading(PageView(main, Menu.TOP.url), "start_step://")
        // Main launches sign-in with request code 400.
        val refused = startedForResult(main, 400)
        shadowOf(main).receiveResult(refused.intent, Activity.RESULT_OK, app.signInResult(false))
        // A refused sign-in gives no completion to wait for, so the test sleeps and then expects
        // no subscription.
        Thread.sleep(300)
        assertEquals(emptyList<DataType>(), Fitness.subscriptions)

        // Granting the activity permission under code 300 starts a new sign-in.
        main.onRequestPermissionsResult(300, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val signIn = startedForResult(main, 400)
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, app.signInResult(true))
        waitFor { Fitness.subscriptions.isNotEmpty() }
        assertEquals(DataType.TYPE_STEP_COUNT_CUMULATIVE, Fitness.subscriptions.single())
    }

    @Test
    fun webScreenAsksPermissionSignsInAndShowsSteps() {
        val web = webScreen(Menu.TOP.url).get()
        val webView = web.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // On the web screen the permission request under code 300 comes first, and sign-in with
        // code 400 follows only after it is granted.
        client.shouldOverrideUrlLoading(PageView(web, Menu.TOP.url), "start_step:walk")
        val permission = shadowOf(web).lastRequestedPermission
        assertEquals(300, permission.requestCode)
        web.onRequestPermissionsResult(300, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val signIn = startedForResult(web, 400)
        // The subscription appears before the sign-in result is delivered.
        waitFor { Fitness.subscriptions.isNotEmpty() }
        client.shouldOverrideUrlLoading(PageView(web, Menu.TOP.url), "check_step:?from=2026/11/16 00:00:00&to=2026/11/17 23:59:59")
        settle()
        // Before the sign-in result arrives, the slash form shows no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null)

        shadowOf(web).receiveResult(signIn.intent, Activity.RESULT_OK, app.signInResult(true))
        val page = PageView(web, Menu.TOP.url)
        client.shouldOverrideUrlLoading(page, "check_step://?from=2026-11-16%2000:00:00&to=2026-11-17%2023:59:59")
        waitFor { page.scripts.isNotEmpty() }
        assertEquals("setSteps(1234)", page.scripts.single())
        client.shouldOverrideUrlLoading(PageView(web, Menu.TOP.url), "check_step:?from=2026/11/16 00:00:00&to=2026/11/17 23:59:59")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("歩数の取得", shadowOf(dialog).title)
        // After sign-in, the slash form shows its total in a dialog, while the dash form above
        // hands it to the page as setSteps.
        assertTrue("${shadowOf(dialog).message}".contains("1234 steps"))
    }
}

/** The step history: 500 steps late yesterday, 1000 and 234 today. */
fun stepHistory() {
    Fitness.clearHistory()
    val now = System.currentTimeMillis()
    // Midnight here is today's, taken from the local calendar.
    val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis
    // The 500 steps lie between one hour and half an hour before midnight, so they fall outside
    // today.
    Fitness.addSteps(midnight - 3_600_000, midnight - 1_800_000, 500)
    Fitness.addSteps(midnight, midnight + 60_000, 1000)
    // The last entry ends 1 ms before now, so a count that ends at now still includes it. Today's
    // total is 1000 + 234 = 1234.
    Fitness.addSteps(now - 60_000, now - 1, 234)
}

/**
 * Google's sign-in screen answers: with the account that signed in, which it keeps as the last
 * signed-in one (zbn is play-services-auth's keeper of that account; zbd signs out), or refused.
 */
fun Context.signInResult(signedIn: Boolean): Intent {
    // A refusal carries only a status and no account.
    if (!signedIn) return Intent().putExtra("googleSignInStatus", Status(12501))
    val account = GoogleSignInAccount.createDefault()
    // The account is stored as the last signed-in one before the result is returned, so code that
    // reads the last account afterwards finds it.
    zbn.zbc(this).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
    return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
}

/**
 * Takes queued started-for-result activities one by one until the one with requestCode. The
 * sequence ends at the first null, so if none matches, first() throws NoSuchElementException.
 */
fun startedForResult(activity: Activity, requestCode: Int) =
    generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.requestCode == requestCode }
