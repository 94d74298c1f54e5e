package jp.selvonex.ybc_app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import jp.selvonex.ybc_app.ui.main.WebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = startAppProcess()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets a view's scroll animation (view pager, drawer) run to its end, as frames would. */
    private fun settle(view: View) {
        // Ten steps of 100 ms give about one second of looper time. computeScroll moves
        // Scroller-driven animations forward, since no frames run them.
        repeat(10) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            view.computeScroll()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The screens that activity started, by class name (the notification permission prompt aside). */
    private fun startedScreens(activity: android.app.Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    /**
     * Maps each tab fragment's section number to its WebView; a fragment without arguments is
     * keyed -1.
     */
    private fun fragmentWebViews(main: MainActivity) = main.supportFragmentManager.fragments
        .filterIsInstance<WebFragment>().associate { f ->
            (f.arguments?.getInt("section_number") ?: -1) to f.requireView().findViewById<WebView>(R.id.webView)
        }

    @Test
    fun tutorialOpensOnFirstRunAndEachWayOutMarksItDone() {
        // A member number without the tutorial flag is the first-run state.
        app.savePrefs().edit().putString("number", "1").commit()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(first).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, started.component!!.className)
        // There are four exits: the back button handler, system back, a close: link and the page
        // finishing its load. Each one must finish the tutorial and mark it done.
        val ways = listOf<(TutorialActivity) -> Unit>(
            { it.onBackClick(it.findViewById(R.id.webView)) },
            { it.onBackPressed() },
            { t -> t.findViewById<WebView>(R.id.webView).let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, "close:") } },
            { t -> shadowOf(t.findViewById<WebView>(R.id.webView)).webViewClient.onPageFinished(WebView(t), null) },
        )
        for (way in ways) {
            // The flag is cleared before each exit, so every exit is tested from the first-run
            // state.
            app.savePrefs().edit().remove("tutorial").commit()
            val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, started).setup().get()
            assertEquals("https://www.station-portal.example/view/tutorial/index.html",
                shadowOf(tutorial.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            way(tutorial)
            assertTrue(tutorial.isFinishing)
            assertEquals("done", app.savePrefs().getString("tutorial", ""))
        }
        // Once the tutorial is done, a new main screen no longer starts it.
        assertFalse(startedScreens(main()).contains(TutorialActivity::class.java.name))
    }

    @Test
    fun tabsLoadTheirPagesAndWrapAround() {
        app.registered()
        app.savePrefs().edit().putString("weather", "13").commit()
        val main = main()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        // The tab layout holds 13 tabs, and the strip hides the first and the last.
        assertEquals(13, tabs.tabCount)
        val strip = tabs.getChildAt(0) as android.view.ViewGroup
        assertEquals(View.GONE, strip.getChildAt(0).visibility)
        assertEquals(View.GONE, strip.getChildAt(12).visibility)
        assertNotNull(tabs.getTabAt(1)!!.customView!!.findViewById<ImageView>(android.R.id.icon).drawable)

        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertTrue(pager.height > 0)
        // The pager opens on item 1, the first visible tab.
        assertEquals(1, pager.currentItem)
        val loaded = mutableMapOf<Int, String?>()
        // Visiting items one by one lets the pager create their fragments. After each visit, the
        // last URL of every web view present is recorded.
        for (item in listOf(1, 2, 3)) {
            pager.currentItem = item
            shadowOf(Looper.getMainLooper()).idle()
            fragmentWebViews(main).forEach { (index, webView) -> loaded[index] = shadowOf(webView).lastLoadedUrl }
        }
        assertEquals(Menu.TOP.url, loaded[1])
        assertEquals(Menu.NEWS.url, loaded[2])
        // The weather tab appends the saved region as &code=13.
        assertEquals(Menu.WEATHER.url + "&code=13", loaded[3])

        pager.setCurrentItem(1, false)
        settle(pager)
        // Scrolling back from item 1 onto hidden item 0 wraps to item 11, and the page it lands on
        // is saved as "11".
        pager.setCurrentItem(0, true)
        settle(pager)
        assertEquals(11, pager.currentItem)
        assertEquals("11", app.savePrefs().getString("page", ""))
    }

    @Test
    fun screenAddressSwitchesTabAndPullRefreshReloads() {
        app.registered()
        val main = main()
        val webView = fragmentWebViews(main)[1]!!
        // The tab's client consumes the address and moves the pager to page 2.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "screen://news")
        assertEquals(2, main.findViewById<ViewPager>(R.id.view_pager).currentItem)

        val weather = main.findViewById<ImageButton>(R.id.imageButton2)
        waitFor { weather.drawable != null }
        // Clearing the image lets the test see the refresh fetch it again.
        weather.setImageDrawable(null)
        val swipe = webView.parent as SwipeRefreshLayout
        // The refresh listener is private, so reflection reads it and fires a refresh as a pull
        // gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        waitFor { weather.drawable != null }
    }

    @Test
    fun tabHintsFollowTheScroll() {
        app.registered()
        val main = main()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val left = main.findViewById<ImageView>(R.id.tabLeft)
        tabs.scrollTo(0, 0)
        main.displayTabIcon()
        assertEquals(1f, left.alpha)
        tabs.scrollTo(40, 0)
        main.displayTabIcon()
        // With the strip scrolled 40 pixels, the left hint fades from alpha 1 to 0.9.
        assertEquals(0.9f, left.alpha)
    }

    @Test
    fun easyModeShowsOneEasyPageAndLeavesWhenUnset() {
        app.registered()
        app.savePrefs().edit().putString("easy", "1").putString("version", "1.0.0").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Easy mode hides the tabs and shows a single easy page in a tagged fragment.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tabs).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.easy_mode_on_layout).visibility)
        val easy = main.supportFragmentManager.findFragmentByTag("easyModeFragment")!!
        val number = app.savePrefs().getString("number", "")
        // The easy page's URL carries the member number and the saved version as query parameters.
        assertEquals("https://www.ybc-app.jp/view/easy/index.html?app_number=$number&app_version=1.0.0",
            shadowOf(easy.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        app.savePrefs().edit().remove("easy").commit()
        // Removing the flag takes effect on resume and brings back all 13 pages.
        controller.pause().resume()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tabs).visibility)
        assertEquals(13, main.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
    }

    @Test
    fun drawerOpensClosesAndItsItemsOpenTheirScreens() {
        val number = app.registered()
        val main = main()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // onMenuClick toggles the drawer, and settle lets each open or close animation finish.
        main.onMenuClick(drawer)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.onMenuClick(drawer)
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // The my page item adds the member number to its URL and opens MyPageActivity; the other
        // items open WebActivity.
        val expected = mapOf(
            R.id.menu_item_mypage to (MyPageActivity::class.java to main.getString(R.string.url_mypage) + number),
            R.id.menu_item_notification to (WebActivity::class.java to main.getString(R.string.url_notification)),
            R.id.menu_item_easy_mode to (WebActivity::class.java to main.getString(R.string.url_easy_mode)),
            R.id.menu_item_weather to (WebActivity::class.java to main.getString(R.string.url_weather)),
            R.id.menu_item_aboutHtv to (WebActivity::class.java to "https://www.station-corp.example/corporation/outline/"),
            R.id.menu_item_privacy to (WebActivity::class.java to "https://www.station-corp.example/corporation/privacy-policy/"),
            R.id.menu_item_version to (WebActivity::class.java to "https://www.station-portal.example/view/version/"),
        )
        for ((id, screen) in expected) {
            // Each item's started intent is popped before the next item is tried.
            menu.performIdentifierAction(id, 0)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.first.name, started.component!!.className)
            assertEquals(screen.second, started.dataString)
        }
    }

    @Test
    fun footerOpensTvRadioAndWeather() {
        app.registered()
        val main = main()
        // The TV and radio program buttons both open the web screen.
        for (button in listOf(R.id.tvProgram, R.id.radioProgram)) {
            main.findViewById<View>(button).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(WebActivity::class.java.name, started.component!!.className)
            assertEquals("", started.dataString)
        }
        val weather = main.findViewById<View>(R.id.imageButton2)
        weather.performClick()
        // With no region saved, the weather button opens the general weather page.
        assertEquals(main.getString(R.string.url_weather), shadowOf(main).nextStartedActivity.dataString)

        // In easy mode the saved region is added to the URL as code=13.
        app.savePrefs().edit().putString("weather", "13").putString("easy", "1").commit()
        weather.performClick()
        assertEquals("https://www.station-portal.example/view/weather/index.html?code=13", shadowOf(main).nextStartedActivity.dataString)

        app.savePrefs().edit().remove("easy").commit()
        // Draining the started intents first means the next check sees only what this click
        // starts.
        startedScreens(main)
        weather.performClick()
        assertEquals(emptyList<String>(), startedScreens(main))
        // Outside easy mode, the weather button starts no screen and instead turns the pager to
        // the weather tab.
        assertEquals(Menu.indexOf("weather"), main.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }
}
