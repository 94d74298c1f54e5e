/*
 * Hosts one WebView per tab and picks its start page from the tab's section number and saved
 * preferences, then either loads that page or restores saved WebView state. The section number
 * passes from newInstance through the fragment arguments into index during onCreate. onCreateView
 * uses it to pick the Menu entry and to tag the AppWebClient. onCreateView also stores the web and
 * chrome clients in fields, which onActivityCreated later connects to whichever listener
 * interfaces the host activity implements. onResume consumes the path the web client leaves
 * behind, and pull-to-refresh reloads the page, returning to the tab's start URL if the page has
 * moved away.
 */
package jp.selvonex.ybc_app.ui.main

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.net.URLDecoder
import java.net.URLEncoder
import jp.selvonex.ybc_app.Menu
import jp.selvonex.ybc_app.R
import jp.selvonex.ybc_app.databinding.FragmentWebBinding

/**
 * フォームでタブの中身用のフラグメント
 */
class WebFragment : Fragment() {
    private var _binding: FragmentWebBinding? = null
    /**
     * Non-null view of the binding; it throws if read before onCreateView assigns it.
     */
    private val binding get() = _binding!!


    lateinit var mWebViewClient: AppWebClient
    lateinit var mWebChromeClient: AppWebChromeClient

    /**
     * Stays 1 when the fragment was created without arguments.
     */
    private var index : Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            index = it.getInt(ARG_SECTION_NUMBER)
        }
        Log.d("WEB","onCreate("+index+")")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The modulo keeps the lookup in range, e.g. index 7 with 5 menu entries picks entry 2.
        val menu = Menu.all()[index%Menu.all().size]

        _binding = FragmentWebBinding.inflate(inflater, container, false)
        val root = binding.root

        // Climbs four parents above the ViewPager container to reach the layout holding the
        // fullscreen frame; the cast throws if that chain ends early.
        val viewGroup: ViewGroup = container?.parent?.parent?.parent?.parent as ViewGroup
        val mViewContainer = viewGroup.findViewById<FrameLayout>(R.id.fullscreen)

        val mWebView = root.findViewById<WebView>(R.id.webView)
        val webSetting: WebSettings = mWebView.settings
        webSetting.javaScriptEnabled = true
        webSetting.loadWithOverviewMode = true
        webSetting.setSupportMultipleWindows(true)
        webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSetting.domStorageEnabled = true
        webSetting.useWideViewPort = true
        // Appends a marker to the default user agent so the pages can see they run inside the app.
        webSetting.userAgentString += " YBC-app"

        mWebViewClient = AppWebClient(true)
        // Tells the web client which tab it serves.
        mWebViewClient.tabnum = index
        mWebView.webViewClient = mWebViewClient
        mWebChromeClient = AppWebChromeClient(mWebView.context)
        mWebChromeClient.mViewContainer = mViewContainer
        mWebChromeClient.mWebView = mWebView
        mWebView.webChromeClient = mWebChromeClient

        // Throws if the fragment is not attached to an activity.
        val sh = activity!!.getSharedPreferences("Save", Activity.MODE_PRIVATE)
        var cache = sh.getString("cache", "")
        // Runs only while the "cache" key is empty: the WebView cache is cleared once and a marker
        // is stored, so later views skip this step.
        if (cache == "") {
            mWebView.clearCache(true)
            cache = URLDecoder.decode("done", "UTF-8")
            sh.edit().putString("cache", cache).apply()
        }

        var url : String

        val easy: String? = sh.getString("easy", "")
        // The "easy" flag set to "1" makes every tab open the same page and overrides the menu
        // URL.
        if(easy=="1"){
            url = "https://www.ybc-app.jp/view/easy/index.html"
        }else {
            url = Menu.all()[index].url
        }

        // Only the app's view pages get the query, e.g. "...?app_number=12&app_version=3", falling
        // back to "null" and "0" when nothing is saved.
        if (url.contains("https://www.ybc-app.jp/view/")) {
            url += "?app_number=" + sh.getString("number", "null")
            url += "&app_version=" + sh.getString(
                "version",
                "0"
            )
        }

        val swipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

        // The lambda captures the var url, so it sees the "&code=" suffix added below before the
        // first load.
        swipeRefreshLayout.setOnRefreshListener {
            mWebView.reload()
            mWebViewClient.reloaded()
            swipeRefreshLayout.isRefreshing = false
            mWebView.clearCache(true)
            // A reload alone is enough while still on the start page; otherwise the start URL is
            // loaded again.
            if (mWebView.url != url) {
                val coordinatorLayout =
                    mWebView.parent.parent.parent.parent.parent.parent as CoordinatorLayout
                val tabLayout = coordinatorLayout.findViewById<TabLayout>(R.id.tabs)

                val tab =
                    tabLayout
                        .selectedTabPosition


                // Swaps in the currently saved weather code: "...&app_version=3&code=A" becomes
                // "...&app_version=3&code=B" after the setting changes, so the code is not
                // appended twice.
                if (url.contains(Menu.WEATHER.url)) {
                    val code = sh.getString("weather", "")
                    url = url.substringBefore("&code=") +
                        "&code=" + URLEncoder.encode(code, "UTF-8")
                }
                mWebView.loadUrl(url)
            }
        }

        // Restoring keeps the WebView's history and current page and skips loading the start URL.
        if (savedInstanceState != null) {
            Log.d("WEB","restoreState")
            mWebView.restoreState(savedInstanceState)
        } else {
            if (url.contains(Menu.WEATHER.url)) {
                val code = sh.getString("weather", "")
                // An empty saved code still appends "&code=", which the refresh path later cuts
                // at.
                url += "&code=" + URLEncoder.encode(code, "UTF-8")
            }
            mWebView.loadUrl(url)
        }

        return root
    }

    override fun onResume() {
        super.onResume()

        // An empty path means nothing is pending; after deleting the content URI the path is
        // reset, so each file is deleted once.
        if(mWebViewClient.path != "") {
            context!!.contentResolver.delete(Uri.parse(mWebViewClient.path), null, null)
            mWebViewClient.path = ""
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        val root = view
        val mWebView = root?.findViewById<WebView>(R.id.webView)
        if (null != mWebView) {
            Log.d("WEB","saveState")
            // Writes the WebView's history into the same bundle that onCreateView passes to
            // restoreState.
            mWebView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance = true
        // From API 26 the clients are read back from the WebView itself; older versions use the
        // fields set in onCreateView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val webViewClient = binding.webView.webViewClient as? AppWebClient
            if (webViewClient != null) {
                (activity as? AppWebClient.OnTabChangedListener)?.let {
                    webViewClient.setOnTabChangedListener(
                        it
                    )
                }
                (activity as? AppWebClient.OnAnalyticsListener)?.let {
                    webViewClient.setOnAnalyticsListener(
                        it
                    )
                }
                (activity as? AppWebClient.OnReloadListener)?.let {
                    webViewClient.setOnReloadListener(
                        it
                    )
                }
            }
            val webChromeClient =
                binding.webView.webChromeClient as? AppWebChromeClient
            if (webChromeClient != null) {
                (activity as? AppWebChromeClient.OnTabChangedListener)?.let {
                    webChromeClient.setOnTabChangedListener(
                        it
                    )
                }
                (activity as? AppWebChromeClient.OnFullScreenStartListener)?.let {
                    webChromeClient.setOnFullScreenStartListener(
                        it
                    )
                }
                (activity as? AppWebChromeClient.OnFullScreenEndListener)?.let {
                    webChromeClient.setOnFullScreenEndListener(
                        it
                    )
                }
                (activity as? AppWebChromeClient.OnBackKeyListener)?.let {
                    webChromeClient.setOnBackKey(
                        it
                    )
                }
            }
        }else {
            (activity as? AppWebClient.OnTabChangedListener)?.let { mWebViewClient.setOnTabChangedListener(it) }
            (activity as? AppWebClient.OnAnalyticsListener)?.let { mWebViewClient.setOnAnalyticsListener(it) }
            (activity as? AppWebClient.OnReloadListener)?.let { mWebViewClient.setOnReloadListener(it) }
            (activity as? AppWebChromeClient.OnTabChangedListener)?.let { mWebChromeClient.setOnTabChangedListener(it) }
            (activity as? AppWebChromeClient.OnFullScreenStartListener)?.let { mWebChromeClient.setOnFullScreenStartListener(it) }
            (activity as? AppWebChromeClient.OnFullScreenEndListener)?.let { mWebChromeClient.setOnFullScreenEndListener(it) }
        }
    }

    companion object {

        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"
        lateinit var viewPager: ViewPager

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): WebFragment {
            // The section number goes into arguments so onCreate can read it back as index.
            val fragment = WebFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
