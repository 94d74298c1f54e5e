/*
 * Runs a single WebView screen with an ad banner, bottom navigation buttons and swipe-to-refresh,
 * and acts as the listener for its own web and chrome clients. onCreate configures the WebView,
 * installs an AppWebClient and an AppWebChromeClient, registers this activity on both for tab,
 * clickability, close, analytics and full-screen events, then loads the URI the activity was
 * started with. Tab changes and close requests end the activity, and a tab change first stores the
 * decoded tab name in the "Save" preferences. Permission results and activity results are
 * dispatched by request code: one answers a geolocation callback, one answers a pending
 * file-upload callback, and one pushes saved profile fields into the page through JavaScript. A
 * Google Fit path signs the user in, subscribes to step recording and reads the daily step total
 * on a worker thread.
 */
package jp.selvonex.ybc_app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Calendar
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import jp.selvonex.ybc_app.ui.main.AppWebChromeClient
import jp.selvonex.ybc_app.ui.main.AppWebClient
import jp.selvonex.ybc_app.ui.main.CustomSwipeToRefresh
import jp.selvonex.ybc_app.ui.main.lib

/**
 * Implements every listener interface that the two clients offer, so onCreate can register this
 * instance for all of them. The public setters below let other code store callbacks, which are
 * answered later in onRequestPermissionsResult and onActivityResult.
 */
class WebActivity  : AppCompatActivity(),
                     AppWebClient.OnClickableListener,
                     AppWebClient.OnTabChangedListener,
                     AppWebChromeClient.OnTabChangedListener,
                     AppWebClient.OnClosedListener,
                     AppWebClient.OnAnalyticsListener,
                     AppWebChromeClient.OnFullScreenStartListener,
                     AppWebChromeClient.OnFullScreenEndListener {


    /**
     * Assigned in onCreate. onResume reads its path, which works because onCreate always runs
     * before the first onResume.
     */
    lateinit var  mWebViewClient  : AppWebClient

    /**
     * Also assigned in onCreate. onBackPressed reads its isFullscreen flag and calls its mCallback
     * to close a custom view.
     */
    lateinit var mWebChromeClient : AppWebChromeClient
    /**
     * Set by fullScreenStart and fullScreenEnd. onConfigurationChanged changes the system UI flags
     * only while this is true.
     */
    var isfullscreen = false

    /**
     * Geolocation callback that is invoked together with origin when a result for request code 201
     * arrives.
     */
    private var callback : GeolocationPermissions.Callback? = null
    //その他初期化関係----------
    fun setCallback(c : GeolocationPermissions.Callback?){
        callback = c
    }
    /**
     * Passed as the first argument when callback is invoked, so it must be set alongside callback.
     */
    private var origin: String? = null
    fun setOrigin(or: String?){
        origin = or
    }
    /**
     * Pending file-chooser callback. It is answered once, either with null on denial or with the
     * picked URIs for request code 4, and then reset to null so a later result cannot deliver to
     * it again.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    private var fileResults : Array<Uri>? = null
    fun setmUploadMessage(m: ValueCallback<Array<Uri>>?){
        mUploadMessage = m
    }

    /**
     * Bottom coordinate from the first layout pass that grows the view. Zero means no value has
     * been recorded yet.
     */
    private  var viewBottom = 0

    /**
     * Request codes. Results for 100 and 300 both lead to signinGoogle, and 400 is the code used
     * to launch the sign-in intent.
     */
    companion object {
        private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 100
        private const val PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION = 300
        private const val RC_SIGN_IN = 400
    }

    //firebaseAnalytics
    private  lateinit var  firebaseAnalytics : FirebaseAnalytics


    /**
     * Stays null until signinGoogle builds it.
     */
    private var mSignInClient : GoogleSignInClient? = null


    /**
     * The order matters here. The content view must exist before the ad setup and the findViewById
     * lookups, and listeners must be attached before the first loadUrl so the clients can report
     * events from that load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setAdHeight and every findViewById call below depend on this layout, so this call must
        // come first.
        setContentView(R.layout.activity_web)

        // Initializes the Mobile Ads SDK before setAdHeight issues the first ad request.
        MobileAds.initialize(this)
        setAdHeight(50)
        // Puts the screen into its normal state at startup: portrait lock, visible status bar and
        // isfullscreen set to false.
        fullScreenEnd()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val webView = findViewById<WebView>(R.id.webView)
        val fullscreen = findViewById<FrameLayout>(R.id.fullscreen)

        val webSettings = webView.settings
        // Needed for page scripts and for the evaluateJavascript call in onActivityResult that
        // runs set_app_profile.
        webSettings.javaScriptEnabled = true

        webSettings.loadWithOverviewMode = true
        // Lets pages ask for new windows, which WebView passes to the chrome client instead of
        // reusing the current page.
        webSettings.setSupportMultipleWindows(true)
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        //viewPort-----
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        //ローカルストレージを有効化
        webSettings.domStorageEnabled = true
        // ズームインコントロールの非表示
        webSettings.displayZoomControls = false
        // Appends a marker to the default agent string, so every request from this WebView carries
        // it.
        webSettings.userAgentString  = webSettings.userAgentString + " YBC-app"

        mWebViewClient = object : AppWebClient(false){}
        mWebViewClient.firstWeb = false

        webView.webViewClient = mWebViewClient
        mWebViewClient.firstWeb = false


        // The chrome client receives the full-screen FrameLayout and the WebView. onBackPressed
        // later relies on this client to leave full-screen mode.
        mWebChromeClient =AppWebChromeClient(webView.context)
        mWebChromeClient.mViewContainer = fullscreen
        mWebChromeClient.mWebView = webView
        webView.webChromeClient = mWebChromeClient

        //post用コールバック（ここでのみ）----

        val self : Any = this
        // Both branches register the same listeners. On API 26 and above the clients are read back
        // through WebView.getWebViewClient and getWebChromeClient, which exist only from that
        // level, using safe casts. Older versions use the fields directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mWebChromeClient = webView.webChromeClient as? AppWebChromeClient
            if(mWebChromeClient != null) {
                // self is typed as Any so these is-checks compile. Because the class implements
                // every interface, each check passes.
                if (self is AppWebChromeClient.OnTabChangedListener) {
                    mWebChromeClient.setOnTabChangedListener(self)
                }
                if (self is AppWebChromeClient.OnFullScreenStartListener) {
                    mWebChromeClient.setOnFullScreenStartListener(this)
                }
                if (self is AppWebChromeClient.OnFullScreenEndListener) {
                    mWebChromeClient.setOnFullScreenEndListener(this)
                }
            }

            val mWebViewClient =  webView.webViewClient as? AppWebClient
            if(mWebViewClient != null) {
                if (self is AppWebClient.OnClickableListener) {
                    mWebViewClient.setOnClickableListener(this)
                }
                if (self is AppWebClient.OnTabChangedListener) {
                    mWebViewClient.setOnTabChangedListener(this)
                }
                if (self is AppWebClient.OnClosedListener) {
                    mWebViewClient.setOnClosedListener(this)
                }
                if (self is AppWebClient.OnAnalyticsListener) {
                    Log.d("SET LISTNER","OnAnalyticsListener")
                    mWebViewClient.setOnAnalyticsListener(this)
                }
            }
        }
        else{
            if (self is AppWebChromeClient.OnTabChangedListener) {
                mWebChromeClient.setOnTabChangedListener(self)
            }
            if (self is AppWebChromeClient.OnFullScreenStartListener) {
                mWebChromeClient.setOnFullScreenStartListener(this)
            }
            if (self is AppWebChromeClient.OnFullScreenEndListener) {
                mWebChromeClient.setOnFullScreenEndListener(this)
            }
            if (self is AppWebClient.OnClickableListener) {
                mWebViewClient.setOnClickableListener(this)
            }
            if (self is AppWebClient.OnTabChangedListener) {
                mWebViewClient.setOnTabChangedListener(this)
            }
            if (self is AppWebClient.OnClosedListener) {
                mWebViewClient.setOnClosedListener(this)
            }
            if (self is AppWebClient.OnAnalyticsListener) {
                mWebViewClient.setOnAnalyticsListener(this)
            }
        }
        //------------

        val preferences = getSharedPreferences("Save",Context.MODE_PRIVATE)

        // Passing true also removes cached files on disk, not just the in-memory cache.
        webView.clearCache(true)

        // レイアウトへ定義した SwipeRefreshLayout を取得する
        val swipeLayout = findViewById<CustomSwipeToRefresh>(R.id.swipeRefreshLayout)
        // The !! throws if the activity was started without a data URI. The same URI is loaded
        // into the WebView below.
        swipeLayout.uri = this.intent.data!!
        swipeLayout.setOnRefreshListener {
            // Switches back to LOAD_DEFAULT because the back and forward buttons leave the WebView
            // in cache-first mode.
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            webView.reload() // WebViewをReload
            // The spinner stops as soon as the reload starts, not when the page finishes loading.
            swipeLayout.isRefreshing = false // swipeLayoutを一旦止める

            webView.clearCache(true)
            // If the bundled error page is showing, a reload would only show it again, so the last
            // stored preUrl is loaded instead. A missing key returns "", and in that case the
            // error page stays.
            if (webView.url == "file:///android_asset/error/index.html") {
                val url = "${preferences.getString("preUrl","")}"
                if(url != "") {
                    webView.loadUrl(url)
                }
            }
        }

        // 最初の読み込み
        if(savedInstanceState != null) {
            Log.d("WEB", "restoreState")
            webView.restoreState(savedInstanceState)
        }else{
            webView.loadUrl("${this.intent.data}")
        }

        webView.loadUrl("${this.intent.data}")

        val buttonList = findViewById<LinearLayout>(R.id.buttonList)
        // Only bottom and oldBottom are used. Example with a button bar 150 high: the first pass
        // gives 1800 against 0, so the bar is shown and viewBottom becomes 1800. If the view
        // shrinks to 1000, then 1000+150 < 1800 and the bar is hidden. Growing back to 1800 shows
        // it again. A small drop to 1700 gives 1850, which is not less than 1800, so the bar stays
        // visible.
        swipeLayout.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            //+方向(下方向)
            if (bottom>=oldBottom){
                //最大サイズ以上であればボタンリストを表示する
                if(viewBottom <= bottom){
                    buttonList.visibility = View.VISIBLE
                }
                //viewBottomが未設定であれば、bottom値をviewBottomにセット
                if(viewBottom == 0){
                    viewBottom = bottom
                }
            }
            else{
                //-方向、高さ0以外
                if(buttonList.height != 0 && ((bottom + buttonList.height)< oldBottom)){
                    buttonList.visibility = View.INVISIBLE
                }

            }
        }

    }
    // デバイスの横幅を取得
    fun getDeviceWidth(): Int {
        // Returns the screen width in dp, which is pixels divided by density and truncated. For
        // example, 1080 px at density 2.75 gives 392.
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outMetrics = Point()
        display.getSize(outMetrics)
        val density = resources.displayMetrics.density
        val  widthDp = (outMetrics.x / density).toInt()
        return widthDp
    }

    // AdMobの設定をする
    fun setAdHeight(height: Int) {
        val adView = findViewById<LinearLayout>(R.id.ad_web_layout)
        val adManagerAdView = AdManagerAdView(this)

        // Anchored adaptive banners take the width in dp, which is why getDeviceWidth converts
        // from pixels.
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            getDeviceWidth())
        adManagerAdView.setAdSizes(adSize)

        adManagerAdView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Every call adds a new AdManagerAdView to the container, so calling this twice would
        // stack two banners.
        adView.addView(adManagerAdView)

        val adRequest = AdRequest.Builder().build()
        adManagerAdView.loadAd(adRequest)
    }

    /**
     * A non-empty path in the web client is treated as a content URI. It is deleted through the
     * content resolver and then cleared, so the deletion runs only once.
     */
    override fun onResume() {
        super.onResume()
        if(mWebViewClient.path != ""){
            contentResolver.delete(Uri.parse(mWebViewClient.path),null,null)
            mWebViewClient.path = ""
        }
    }

    //ボタン関係ーーーーーーーーーーーーーーーーーー
    fun onBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    /**
     * Cache-first mode shows the previous page without fetching it again. The mode stays in place
     * until a reload sets LOAD_DEFAULT.
     */
    fun onPreClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val webView = findViewById<WebView>(R.id.webView)
        if(webView.canGoBack()) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            webView.goBack()
        }
    }

    /**
     * Uses the same cache-first approach as onPreClick, but moves forward in history instead.
     */
    fun onForwardClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val webView = findViewById<WebView>(R.id.webView)
        if(webView.canGoForward()) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            webView.goForward()
        }
    }

    /**
     * Does the same work as the swipe-refresh listener, including the fallback from the error page
     * to preUrl, but has no spinner to stop.
     */
    fun onReloadClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val webView  = findViewById<WebView>(R.id.webView)
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.reload()
        webView.clearCache(true)
        val preferences = getSharedPreferences("Save",Context.MODE_PRIVATE)
        if (webView.url == "file:///android_asset/error/index.html") {
            val url = "${preferences.getString("preUrl","")}"
            if(url != "") {
                webView.loadUrl(url)
            }
        }
    }

    //ここまでーーーーーーーーーーーーーーーーーー

    override fun clickableCheck(url : String){
        // Sets the back and forward buttons to half opacity when the WebView history cannot move
        // in that direction, and to full opacity otherwise.
        val backImageView = findViewById<View>(R.id.backButton)
        val forwardImageView = findViewById<View>(R.id.forwardButton)
        val webView = findViewById<WebView>(R.id.webView)
        backImageView.alpha = if(webView.canGoBack()) 1.0F else 0.5F
        forwardImageView.alpha = if(webView.canGoForward()) 1.0F else 0.5F
    }

    @Throws(UnsupportedEncodingException::class)
    override fun onTabChanged(tab: String) {
        val preferences = getSharedPreferences("Save",Context.MODE_PRIVATE)
        preferences.edit()
            .putString("screen", URLDecoder.decode(tab,"UTF-8"))
            .apply()
        finish()
    }

    /**
     * A close request from the web client ends this activity.
     */
    override fun onClose() {
        finish()
    }


    // permisson--------ここから-----------------------------

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if ((grantResults.isNotEmpty())) {
            var flg = false

            // 位置情報
            if(requestCode == 201){
                // An empty grantResults array, as delivered when a request is interrupted, skips
                // this branch, so the stored callback is not answered.
                flg = (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if(flg) {
                    // The third argument, false, means the decision is not retained by WebView for
                    // later requests from this origin.
                    callback?.invoke(origin, true, false)
                    return
                } else {
                    callback?.invoke(origin, false, false)
                }
            }
        }

        // ファイル選択
        if(requestCode == 202){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission accepted , call a function in which you have used Intent to launch camera/file chooser
                openFileExplorer()
            } else {
                // Permission denied
                if (mUploadMessage != null) {
                    // Delivering null tells WebView that no file was chosen, which releases the
                    // pending file input so it can be opened again.
                    mUploadMessage!!.onReceiveValue(null)
                    mUploadMessage = null
                }
            }
        }

        if (requestCode == PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION) {
            Log.d("permission", "PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION")
            signinGoogle()
            return
        }

        if (requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE) {
            signinGoogle()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // 【ファイル選択】ファイル選択をなバックグラウンドからも呼び出す----ここから---------
    fun openFileExplorer() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        startActivityForResult(
            Intent.createChooser(i, "File Chooser"),
            4
        )
    }
    // permisson--------ここまで-----------------------------

    // JavaScript の文字列リテラルに埋め込めるようにエスケープする
    private fun escapeJs(value: String?): String {
        // A null value becomes the text "null" through toString. Backslashes are doubled first so
        // the escapes added by the later replacements are not escaped again. For example, a"b
        // turns into a\"b. U+2028 and U+2029 are escaped because older JavaScript engines treat
        // them as line breaks inside string literals.
        return value.toString()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 3 pushes the saved profile into the current page, but only when a member
        // number is stored.
        if(requestCode == 3){

            val preferences = getSharedPreferences("Save", Context.MODE_PRIVATE)
            val number = preferences.getString("number","")

            // If number is empty or missing, nothing is sent and the page keeps its current state.
            if(number != ""){
                // Joins the two stored parts with a hyphen, so "123" and "4567" give "123-4567".
                // If both parts are missing, the result is just "-".
                val postCode = "${preferences.getString("postalCode1","")}-${preferences.getString("postalCode2","")}"
                val pref =
                    if(preferences.getString("pref", "") != ""){
                        lib().pref[preferences.getString("pref", "")!!.toInt()]
                    }
                    else{
                        ""
                    }
                val municipalities = preferences.getString("municipalities", "")
                val address = preferences.getString("address", "")
                val address2 = preferences.getString("address2", "")

                val name1 = preferences.getString("name1", "")
                val name2 = preferences.getString("name2", "")
                val nickname = preferences.getString("nickname","")
                val sex = preferences.getString("sex", "")
                val mail = preferences.getString("mail", "")
                // Joins three stored parts with hyphens, so "03", "1234" and "5678" give
                // "03-1234-5678".
                val tel = "${preferences.getString("tel1","")}-${preferences.getString("tel2","")}-${preferences.getString("tel3","")}"
                // Formats the stored year Y, month M and day D as "Y年M月D日". Missing parts leave
                // empty gaps around the characters.
                val year = "${preferences.getString("year","")}年${preferences.getString("month","")}月${preferences.getString("day","")}日"
                val easy = "${preferences.getString("easy","")}"
                val version = "${preferences.getString("version","")}"
                val userOS = lib.os
                val view = lib.WebviewType.FrontView

                // Passes 17 quoted arguments, whose order must match the parameters of
                // set_app_profile in the page. Every value is escaped except userOS and view.
                val script = "set_app_profile(\"${escapeJs(number)}\",\"${escapeJs(postCode)}\" , \"${escapeJs(pref)}\" , \"${escapeJs(municipalities)}\" ,  \"${escapeJs(address)}\" , \"${escapeJs(address2)}\" , \"${escapeJs(name1)}\", \"${escapeJs(name2)}\", \"${escapeJs(nickname)}\" , \"${escapeJs(sex)}\" , \"${escapeJs(mail)}\" ,\"${escapeJs(tel)}\" ,\"${escapeJs(year)}\", \"${escapeJs(easy)}\",\"${escapeJs(version)}\", \"$userOS\", \"$view\");"

                val mWebView = findViewById<WebView>(R.id.webView)
                // The result callback is null, so the script's return value is ignored. The script
                // runs against whatever page is loaded at that moment.
                mWebView.evaluateJavascript(script,null)

            }
        }


        // Returns early if no upload callback is pending. Only the single URI from the result's
        // data string is delivered. A RESULT_OK with no data string delivers null, just like a
        // cancel.
        if(requestCode == 4){
            if (mUploadMessage == null) return
            var dataString:String? = null
            if(data != null){
                dataString = data.dataString
            }
            var results : Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            mUploadMessage!!.onReceiveValue(results)
            mUploadMessage = null
        }
    }

    //アナリティクス---------
    override fun postAnalytics(url : String){
        Log.d("Analytics SETTING",url)
        val bundle = Bundle()
        bundle.putString("name", "webview")
        bundle.putString("url", url )
        firebaseAnalytics.logEvent("showWebview_Android", bundle)
    }

    // AppWebChromeClient 終了カスタム関連
    @SuppressLint("SourceLockedOrientationActivity")
    override fun fullScreenEnd(){
        // 画面を縦向きに固定
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // ステータスバー表示
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // ステータスバーのアイコンを暗色にする
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        isfullscreen = false
    }

    // AppWebChromeClient 開始カスタム関連
    @SuppressLint("SourceLockedOrientationActivity")
    override fun fullScreenStart(){
        // ユーザー設定に従って画面を回転できるようにする
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        // ステータスバーは除去
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        isfullscreen = true
    }

    // 戻るボタン押下時
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if(mWebChromeClient is AppWebChromeClient) {
            // バックボタン押下時にfullScreen表示中である場合はCustomViewを閉じる
            if (mWebChromeClient.isFullscreen) {
                mWebChromeClient.mCallback.onCustomViewHidden()
                return
            }
        }

        val webView = findViewById<WebView>(R.id.webView)

        // 戻る際はキャッシュを優先して読み込む
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        if (webView.canGoBack()) {
            webView.goBack()
        }
        else {
            super.onBackPressed()
        }
    }

    // 画面回転時に呼ばれる
    override fun onConfigurationChanged(newConfig: Configuration) {
        // customViewおよびfullScreen表示中である場合のみnavigationVisibilityの処理を行う。
        if (this.isfullscreen) {
            // 画面の回転の向きを取得し、ステータスバーの表示切り替え処理を行う
            when (newConfig.orientation) {
                // 縦向き（ポートレート）
                Configuration.ORIENTATION_PORTRAIT -> window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_VISIBLE
                // 横向き（ランドスケープ）
                Configuration.ORIENTATION_LANDSCAPE -> window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    // MARK: Google Fit ---------------

    fun startFitness(){
        // Uses the account that carries the step-count read extension, and subscribes it to
        // cumulative step recording. Success and failure are only logged.
        val fitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA,FitnessOptions.ACCESS_READ)
            .build()
        val account = GoogleSignIn.getAccountForExtension(this,fitnessOptions)

        Fitness.getRecordingClient(this, account)
            .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addOnSuccessListener {
                Log.i("getFitness","Successfully subscribed!")
            }
            .addOnFailureListener{
                Log.i("getFitness","There was a problem subscribing.$it")
            }
    }

    fun getFitness(from : String, to : String) {

        val fitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA,FitnessOptions.ACCESS_READ)
            .build()
        val account = GoogleSignIn.getAccountForExtension(this,fitnessOptions)

        // Each argument must be six comma-separated integers in the order year, month, day, hour,
        // minute, second, or the method returns without doing anything. Calendar months start at
        // zero, so "Y,0,1,0,0,0" means January 1 of year Y at midnight. A non-numeric part makes
        // toInt throw on the caller's thread.
        val start = from.split(",")
        val end = to.split(",")
        if(start.size != 6 || end.size != 6){
            return
        }
        var startTime : Long = 0
        var endTime : Long = 0
        Calendar.getInstance().apply {
            set(start[0].toInt(), start[1].toInt(), start[2].toInt(), start[3].toInt(), start[4].toInt(), start[5].toInt())
            startTime = timeInMillis
        }
        Calendar.getInstance().apply {
            set(end[0].toInt(), end[1].toInt(), end[2].toInt(), end[3].toInt(), end[4].toInt(), end[5].toInt())
            endTime = timeInMillis
        }

        val readRequest = DataReadRequest.Builder()
            .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .bucketByTime(1, TimeUnit.DAYS)
            .build()

        // The work runs on a new thread because Tasks.await blocks and throws
        // IllegalStateException if it is called on the main thread.
        val thread = Thread(Runnable {

            val TAG = "getFitness"

            val dataSource = DataSource.Builder()
                .setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .build()

            val request = DataReadRequest.Builder()
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .read(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .build()

            // This read is asynchronous. Its listener logs the start, end, day timestamp and step
            // count of each data point, but does not feed into the dialog below.
            Fitness.getHistoryClient(this, account)
                .readData(request)
                .addOnSuccessListener { response ->
                    // Use response data here
                    Log.d(TAG, response.toString())

                    val dataset = response.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA)
                    for (dp in dataset.dataPoints) {
                        val date = dp.getStartTime(TimeUnit.MILLISECONDS)
                        val endDate = dp.getEndTime(TimeUnit.MILLISECONDS)
                        val time = dp.getTimestamp(TimeUnit.DAYS)

                        val value = dp.getValue(Field.FIELD_STEPS)
                        Log.d(TAG, time.toString())
                        Log.d(TAG, date.toString())
                        Log.d(TAG, endDate.toString())
                        Log.d(TAG, value.toString())
                    }
                }

            // Reads the step total for the current day. Tasks.await blocks this worker until the
            // total arrives. An ExecutionException ends the runnable, so no dialog is shown.
            val readDailyTotalResponse = Fitness
                .getHistoryClient(this, account)
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            Log.d("response", readDailyTotalResponse.toString())

            val  dataSet = try { Tasks.await(readDailyTotalResponse) } catch (e: ExecutionException) { return@Runnable }
            dataSet.dataPoints
            Log.d("readDataResult",dataSet.toString())

            // The dialog must be built on the UI thread. It shows the raw toString of the dataset
            // and can only be dismissed with OK.
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("歩数の取得")
                    .setMessage(dataSet.toString())
                    .setPositiveButton("OK",null)
                    .show()
            }

        })
        thread.start()

    }

    /**
     * Builds a sign-in client that asks for the step-count read extension and launches it with
     * RC_SIGN_IN. startFitness then runs straight away, before the sign-in result arrives.
     */
    fun signinGoogle(){
        val fitnessOptions = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ).build()
        mSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).addExtension(fitnessOptions).build())
        startActivityForResult(mSignInClient!!.signInIntent, RC_SIGN_IN)
        startFitness()
    }

    inner class MyAsyncTask : AsyncTask<Void, Int, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            Log.d("doInBackground", "doInBackground")
            return null
        }

    }
}
