package jp.selvonex.ybc_app

import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.google.firebase.FirebaseApp
import companyserver.CompanyServer
import jp.selvonex.ybc_app.ui.main.WebFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * What Android does when it starts the app's process and Robolectric leaves out: the libraries'
 * static state starts empty (Robolectric keeps one JVM for a test class), and the content providers
 * that the manifest declares (FirebaseInitProvider) are created. The company server's stand-in is
 * started beside it.
 */
fun startAppProcess(): Context {
    CompanyServer.start()
    CompanyServer.unavailable = false
    crashes.clear()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    val app = RuntimeEnvironment.getApplication()
    FirebaseApp.clearInstancesForTest()
    for ((owner, field) in listOf("com.google.firebase.messaging.TopicsStore" to "topicsStoreWeakReference",
            "com.google.firebase.messaging.FirebaseMessaging" to "store")) {
        Class.forName(owner).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
    for (provider in info.providers.orEmpty()) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
    }
    return app
}

fun Context.savePrefs(): SharedPreferences = getSharedPreferences("Save", Context.MODE_PRIVATE)

/** A registered member who has seen the tutorial, as the main screen expects. */
fun Context.registered(): String {
    val number = CompanyServer.register()
    savePrefs().edit().putString("number", number).putString("tutorial", "done").commit()
    return number
}

/** The web screen on url, set up as the app opens it. */
fun webScreen(url: String): ActivityController<WebActivity> =
    Robolectric.buildActivity(WebActivity::class.java, Intent().setData(Uri.parse(url))).setup()

/** The screen that splash opens once its 2 s have run on the main looper's clock. */
fun SplashActivity.nextScreen(): Intent {
    waitFor(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shadowOf(this).peekNextStartedActivity() != null
    }
    return shadowOf(this).nextStartedActivity
}

/** The main screen's tab fragment at that page of the view pager. */
fun MainActivity.tab(page: Int) = supportFragmentManager.fragments.filterIsInstance<WebFragment>()
    .first { it.arguments!!.getInt("section_number") == page }

/** Exceptions that no thread of the app caught: on Android each of them ends the process. */
val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

/** Runs the main looper until condition holds, as the app's background work finishes; fails if the app crashed. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (crashes.isEmpty() && !condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
}

/** Lets the app's background work run for a while, failing if it crashed. */
fun settle(millis: Long = 500) {
    Thread.sleep(millis)
    shadowOf(Looper.getMainLooper()).idle()
    waitFor { true }
}
