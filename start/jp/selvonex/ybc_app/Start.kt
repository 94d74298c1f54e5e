package jp.selvonex.ybc_app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/**
 * The start: the app launched as Android launches it, under Robolectric, printing what the screen
 * holds at each step. Run with `mvn -q test-compile exec:exec@start`.
 */
class Start {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class Launch {
        @Test
        fun launch() {
            val app = startAppProcess()
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
            println("launcher intent opens $component")
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
            show(splash)
            waitFor(30) { app.savePrefs().getString("number", "") != "" || dialog() != null }
            dialog()?.let {
                println("dialog: " + it.findViewById<TextView>(android.R.id.message).text)
                return
            }
            println("number issued: " + app.savePrefs().getString("number", ""))
            val next = splash.nextScreen()
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            show(main)
            val tutorialIntent = shadowOf(main).nextStartedActivity
            val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, tutorialIntent).setup().get()
            show(tutorial)
            println("back key on the tutorial")
            tutorial.onBackPressed()
            println("tutorial = " + app.savePrefs().getString("tutorial", ""))
            Robolectric.buildActivity(MainActivity::class.java, next).setup().get().let { again ->
                waitFor { again.findViewById<ImageButton>(R.id.imageButton2).drawable != null }
                show(again)
            }
        }

        private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        private fun show(activity: Activity) {
            shadowOf(Looper.getMainLooper()).idle()
            println("\nscreen: " + activity.javaClass.simpleName + " " + (activity.intent.data ?: ""))
            val tabs = activity.findViewById<TabLayout>(R.id.tabs)
            if (tabs != null && tabs.visibility == View.VISIBLE && tabs.tabCount > 0) {
                println("  tabs: " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
                    .joinToString(" | ") { (if (it.isSelected) "*" else "") + it.text })
            }
            webViews(activity.window.decorView).forEach { println("  web view loaded " + shadowOf(it).lastLoadedUrl) }
            activity.findViewById<ImageButton>(R.id.imageButton2)?.drawable?.let {
                println("  weather image: ${it.intrinsicWidth}x${it.intrinsicHeight}")
            }
        }

        private fun webViews(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
