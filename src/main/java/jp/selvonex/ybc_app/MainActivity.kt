/*
 * Runs the app's main screen: a drawer, two ad banners, a tab pager of web pages (or a single web
 * fragment in easy mode) and a weather image button, and sends notification intents and scanned
 * two-dimensional codes to WebActivity. onCreate builds the layout, starts ads and analytics,
 * syncs messaging topics and the push token, fetches the weather image and handles the launch
 * intent. onResumeFragments then shows the tutorial once and reapplies the layout. Some codes and
 * notification URLs carry an AES-encrypted page name, which is decrypted and opened as a page.
 * Shared state lives in the "Save" preferences and a few fields, and the inner AsyncTasks post
 * form data to the server and act on the JSON "code" field in onPostExecute.
 */
package jp.selvonex.ybc_app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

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
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Tasks
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import jp.selvonex.ybc_app.databinding.ActivityMainBinding
import jp.selvonex.ybc_app.ui.main.AppWebChromeClient
import jp.selvonex.ybc_app.ui.main.AppWebClient
import jp.selvonex.ybc_app.ui.main.SectionsPagerAdapter
import jp.selvonex.ybc_app.ui.main.WebFragment

import org.json.JSONException
import org.json.JSONObject

import oupson.apng.decoder.ApngDecoder

/**
 * Implements the drawer, WebView-client and chrome-client callback interfaces so that web pages
 * shown in fragments can switch tabs, log analytics, ask for a weather reload, enter or leave full
 * screen, and hook the back key through this activity.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    AppWebClient.OnTabChangedListener,
    AppWebChromeClient.OnTabChangedListener,
    AppWebClient.OnAnalyticsListener,
    AppWebClient.OnReloadListener,
    AppWebChromeClient.OnFullScreenStartListener,
    AppWebChromeClient.OnFullScreenEndListener,
    AppWebChromeClient.OnBackKeyListener
{
    // Assigned first in onCreate. Every binding access (drawer lock, nav view) therefore has to
    // run after setContentView.
    private lateinit var binding: ActivityMainBinding
    // Filled in onCreate from the default settings of a throwaway WebView, so it holds the
    // platform's stock WebView user agent and not one changed by any page.
    var userAgent = ""
    // Set by WeatherAsyncTask.onPostExecute from the "image" field of a successful response and
    // then loaded into the weather button. It stays empty until a fetch succeeds.
    var weatherImageUrl = ""
    // True once the tutorial has been seen. onCreate sets it when the "tutorial" preference is
    // non-empty, and onResumeFragments sets it after launching TutorialActivity.
    // processOnNewIntent ignores every intent while it is false.
    var numFlg = false
    private var mSignInClient: GoogleSignInClient? = null
    // These three fields are written by fullScreenStart and read back by fullScreenEnd,
    // onConfigurationChanged and the tab layout listener, so they must be captured before full
    // screen changes the window.
    private var isfullscreen = false
    private var systemUiVisibility = 0
    private var tabScroll = 0
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * 画面起動時に通知の許可があるかを確認します。
     */
    private fun checkNotificationPermission() {
        // API レベル33未満の場合はチェックしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        // 通知の許可を持っているかチェック
        val ret = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        if (ret == PackageManager.PERMISSION_GRANTED) {
            return
        }

        // これまでに許可を求めて却下されていた場合はダイアログを表示しない
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return
        }

        // 許可を求めるダイアログを表示する
        val permissions = arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS)
        ActivityCompat.requestPermissions(this, permissions, 101)
    }

    // Called by AppWebClient when a page asks for a reload. It refetches the weather image for the
    // stored municipality in the background.
    override fun webReload() {
        WeatherAsyncTask().execute()
    }

    // The weather image is also fetched on every start, so returning to the app refreshes it. On a
    // cold launch onCreate and onStart each start a fetch.
    override fun onStart() {
        super.onStart()
        WeatherAsyncTask().execute()
    }

    // Converts the physical screen width from pixels to dp by dividing by the display density. For
    // example, 1080 px at density 2.625 gives 411 dp, which is the width the adaptive banner size
    // needs.
    fun getDeviceWidth(): Int {
        // 画面幅をdp単位で返す
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        val size = Point()
        disp.getSize(size)
        val width = (size.x / resources.displayMetrics.density).toInt()
        return width
    }

    // Adds an anchored adaptive banner, sized to the full screen width in dp, to ad_layout and
    // loads it. The height argument is not read, and each call adds another AdManagerAdView to the
    // layout.
    fun setAdHeight(height : Int) {
        val linearLayout = findViewById<LinearLayout>(R.id.ad_layout)
        val adView = AdManagerAdView(this)
        var ad_width = getDeviceWidth()
        Log.d("AdTest", "MainActibity："+ad_width)
        // The anchored adaptive size takes its height from the width and the current orientation,
        // so a banner created in portrait keeps its portrait size.
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, ad_width)
        adView.setAdSizes(adSize)
        adView.adUnitId = ""
        linearLayout.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    // Adds an inline adaptive banner to the drawer's ad_drawer_layout. The width is fixed at 250
    // dp to match the drawer rather than the screen.
    fun setAdRectangle() {
        val linearLayout = findViewById<LinearLayout>(R.id.ad_drawer_layout)
        val adView = AdManagerAdView(this)
        val adWidth = 250 //ドロワーの幅(dp)
        val adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, adWidth)
        adView.setAdSizes(adSize)
        adView.adUnitId = ""
        linearLayout.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    // The order of steps matters here. The layout must be set before any findViewById, analytics
    // must be ready before postAnalytics can be called, numFlg must be set before
    // processOnNewIntent checks it, and the layout mode is chosen from preferences before the
    // launch intent switches tabs.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("WEB", "onCreate");

        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this)
        // The Mobile Ads SDK is initialized just before, so both banner requests are made after
        // initialization has started.
        setAdHeight(50)
        setAdRectangle()
        Log.d("Splash", binding.drawerLayout.height.toString())
        //Analyticsのログの初期設定
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        //表示モード処理
        changeEasyModeLayout()
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        val settings = WebView(this).settings
        userAgent = settings.userAgentString
        //チュートリアル
        if (sp.getString("tutorial", "") != "") {
            numFlg = true
        }
        //通知
        MyAsyncTask().execute()
        // Reads the current push token asynchronously. A failed task is ignored. The token is sent
        // to the server only when it differs from the one saved after the last successful
        // registration, so an unchanged token causes no request.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            //新しい登録トークンを取得
            val token = task.result?.token
            token?.let{
                val sg = sp.getString("token", "")
                if (sg == "" || sg != token) {
                    TokenAsyncTask(token).execute()
                }
            }
        })

        //天気図
        WeatherAsyncTask().execute()

        // A notification that launches the activity delivers its extras here. Later notifications
        // arrive through onNewIntent, and both paths share processOnNewIntent.
        intent?.let { processOnNewIntent(it) }

        //通知のパーミッション
        checkNotificationPermission()
    }

    // Reached when the activity is already running and a new intent is delivered to it. A null
    // intent is dropped before routing.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return

        //Notification
        processOnNewIntent(intent)
    }

    // Turns a notification or code intent into a WebActivity page. First the pager jumps to the
    // tab named by "screen". In normal mode, the URL may then be rewritten to a date-based page,
    // or to the decrypted page name from an encrypted query value. Finally WebActivity starts,
    // unless the URL is still the bare location address and easy mode is off.
    private fun processOnNewIntent(intent: Intent) {
        // Intents that arrive before the tutorial is done are dropped, so the tutorial screen is
        // never skipped by a notification tap.
        if (!numFlg) return
        // Only intents that carry a "url" or "screen" extra are routed. Anything else leaves the
        // screen as it is.
        if (!intent.hasExtra("url") && !intent.hasExtra("screen")) return

        // With no "url" extra, the URL falls back to a fixed error page address. The template
        // keeps url a non-null String.
        var url = "${if (intent.hasExtra("url")) intent.getStringExtra("url") else "https://www.station-portal-co.example/view/404.html"}"
        Log.d("url:", url)
        // The string template turns a missing "screen" extra into the literal text "null", so tab
        // is never null.
        var tab = "${intent.getStringExtra("screen")}"
        Log.d("tab:", tab)
        var send_easy_mode = if (intent.hasExtra("",)) intent.getStringExtra("") else ""
        Log.d("", "$send_easy_mode")

        // 上部のタブ切り替え
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // Switches the pager to the tab named by "screen" before any page opens, so the right tab
        // is showing when the user comes back from WebActivity.
        viewPager.currentItem = Menu.indexOf(tab)
        Log.d("processOnNewIntent", "")
        if (send_easy_mode == "") { //通常モードで受け取った場合
            Log.d("processOnNewIntent","")
            //2次元コードの場合の処理
            if (!url.contains("")) return
            // Compares the leading piece of the split URL with R.string.url_location to decide
            // whether the notification carries a two-dimensional code address.
            if (url.split(*charArrayOf()).first() == this.getString(R.string.url_location)) {
                //適切な２次元コードが読み込まれている場合
                val uri_qr = Uri.parse(url).getQueryParameter("")
                // A fixed query value opens the dated page for the current date shifted back four
                // hours. For example, at 02:30 on the 10th the page for the 9th opens, and at
                // 05:00 the page for the 10th.
                if (uri_qr == "naniha") {
                    val str = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply{
                        add(Calendar.HOUR, -4)
                    }.time)
                    val url_qr = Uri.parse("https://www.station-portal.example/view/naniha/" + str +".html")
                    navigate(url_qr)
                    return
                } else if((uri_qr != null && uri_qr.contains(""))){
                    val str_ch = uri_qr.split("").last()
                    val str_date = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply{
                        add(Calendar.HOUR, -4)
                    }.time)
                    val url_ch = Uri.parse("https://www.station-portal.example/view/" + str_ch + "/" + str_date + ".html")
                    Log.d("url", "${url_ch}")
                    navigate(url_ch)
                    return
                }
                // Decrypts the query value with AES in CBC mode, using PKCS5 padding and the key
                // and IV bytes stored as string resources. The Base64 decoder comes from java.util
                // on API 26 and above and from android.util below that.
                try {
                    //復号の処理
                    val key = SecretKeySpec(this.getString(R.string.encryptKey).toByteArray(), "AES")
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(this.getString(R.string.encryptIv).toByteArray()))
                    val result = cipher.doFinal(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Base64.getDecoder().decode(uri_qr) else android.util.Base64.decode(uri_qr, android.util.Base64.DEFAULT))
                    //末尾の\0の除去
                    var i = result.size - 1
                    var byte_count = 0
                    while (-1 < i && result[i].toInt() == 0) {
                        byte_count++
                        i--
                    }
                    val result_trim = ByteArray(result.size - byte_count)
                    System.arraycopy(result, 0, result_trim, 0, result.size - byte_count)
                    // The decrypted text becomes a page name with ".html" appended, and it
                    // replaces url only when decryption succeeds.
                    url = "" + String(result_trim) +".html"
                    Log.d("result", String(result_trim))
                } catch (e: Exception) {
                    // 復号できない場合は元のURLのまま遷移する
                }finally {
                    // The finally block always navigates. After a failed decrypt, url still holds
                    // the notification's own URL, so that address opens instead.
                    val url_qr = Uri.parse(url)
                    navigate(url_qr)
                }
                return
            }else if(url == "id=naniha")  {
                val str_date = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply{
                    add(Calendar.HOUR, -4)
                }.time)
                url = "https://www.station-portal.example/view/naniha/" + str_date +".html"
            } else if(url.contains("")){
                val str_ch = url.split("").last()
                val str_date = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply{
                    add(Calendar.HOUR, -4)
                }.time)
                url = "https://www.station-portal.example/view/" + str_ch + "/" + str_date + ".html"
            }else {
                // Here the encrypted part is the second piece of the split URL. Unlike the code
                // path above, a failure here returns without opening anything.
                try {
                    val encoded_book = url.split(*charArrayOf())[1]
                    //復号の処理
                    val key = SecretKeySpec(this.getString(R.string.encryptKey).toByteArray(), "AES")
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(this.getString(R.string.encryptIv).toByteArray()))
                    val result = cipher.doFinal(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Base64.getDecoder().decode(encoded_book) else android.util.Base64.decode(encoded_book, android.util.Base64.DEFAULT))
                    //末尾の\0の除去
                    var i = result.size - 1
                    var byte_count = 0
                    while (-1 < i && result[i].toInt() == 0) {
                        byte_count++
                        i--
                    }
                    val result_trim = ByteArray(result.size - byte_count)
                    System.arraycopy(result, 0, result_trim, 0, result.size - byte_count)
                    url = "" + String(result_trim) +".html"
                } catch (e: Exception) {
                    //エラー：処理終了
                    return
                }
            }
        }
        // The weather and easy-mode preferences are read only now, after the URL rewriting, for
        // the final launch check and the weather tab URL.
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        val weather_kind: String? = sp.getString("weather", "default")
        val easy_mode : String? = sp.getString("easy", "")

        // Because && binds tighter than ||, this reads (url is neither the bare location address
        // nor empty) or easy mode is on. With easy mode "1", WebActivity opens even for an empty
        // URL.
        if (url != getString(R.string.url_location) && url!="" || easy_mode == "1") {
            //urlが正しく変換された場合
            if (url == "") {
                // An empty URL is replaced by the Menu page of the tab named in "screen". The
                // weather tab adds the stored municipality as an encoded code parameter, and an
                // unknown name leaves the URL empty.
                url = when(tab) {
                    "topics" -> Menu.TOPICS.url
                    "tv" -> Menu.TV.url
                    "radio" -> Menu.RADIO.url
                    "movie" -> Menu.MOVIE.url
                    "weather" -> Menu.WEATHER.url +"?code=" + URLEncoder.encode(weather_kind, "UTF-8")
                    "post" -> Menu.POST.url
                    "top" -> Menu.TOP.url
                    "event" -> Menu.EVENT.url
                    "announcer" -> Menu.ANNOUNCER.url
                    "present" -> Menu.PRESENT.url
                    "news" -> Menu.NEWS.url
                    else -> url
                }
            } //通知でurlの指定がない時の処理
            val intent = Intent(this, WebActivity::class.java)
                .setData(Uri.parse(url)).setAction(Intent.ACTION_VIEW)
            startActivity(intent)
        }
    }

    // Toggles the start drawer from a layout click handler. It closes the drawer when it is open
    // and opens it otherwise.
    fun onMenuClick(view: View) {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    // Click handler that opens WebActivity. startActivity is in finally, so the activity starts
    // whether or not setting the data throws.
    fun onTVClick(view: View) {
        val intent = Intent(this, WebActivity::class.java)
        try {
            intent.setData(Uri.parse(""))
        } catch (e: Exception) {
            intent.setData(Uri.parse(""))
        } finally {
            startActivity(intent)
        }
    }

    // Same pattern as onTVClick, for the radio button.
    fun onRadioClick(view: View) {
        val intent = Intent(this, WebActivity::class.java)
        try {
            intent.setData(Uri.parse(""))
        } catch (e: Exception) {
            intent.setData(Uri.parse(""))
        } finally {
            startActivity(intent)
        }
    }

    // Opens the scanner when the camera permission is already granted. Otherwise both branches
    // request it with code 200, and onRequestPermissionsResult opens the scanner only if the first
    // result is a grant.
    fun onQRClick(view: View) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            qRStart()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder(baseContext)
                    .setMessage("Permission Here")
                    .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 200 ) }
                    .create()
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 200)
            }else{
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 200)
            }
        }
    }

    // Request code 1 is what onActivityResult checks to route the scan result to qrResult.
    private fun qRStart() {
        startActivityForResult(Intent(this, QRActivity::class.java), 1)
    }

    //パーミッション許得のコールバック
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Code 200 is the camera request. Both Google Fit codes start sign-in whatever the grant
        // result.
        when (requestCode) {
            200 -> {
                // An empty grantResults array means the request was interrupted, so it is treated
                // like a denial and the scanner does not open.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this, QRActivity::class.java)
                    startActivityForResult(intent, 1)
                }
            }
            PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION -> {
                Log.d("permission", "PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION")
                signinGoogle()
            }
            GOOGLE_FIT_PERMISSIONS_REQUEST_CODE -> {
                signinGoogle()
            }
        }
    }

    // Builds a sign-in client that also requests read access to step count deltas. The result
    // returns to onActivityResult under RC_SIGN_IN, and a success there starts FitnessAsyncTask.
    fun signinGoogle() {
        val fitnessOptions = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ).build()
        mSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).addExtension(fitnessOptions).build())
        startActivityForResult(mSignInClient!!.signInIntent, RC_SIGN_IN)
    }

    // Subscribes the signed-in account to background recording of cumulative steps, then reads
    // today's step total on a new thread. Success or failure of the subscription is only logged.
    fun getFitness(){
        //Google Fitの常時記録を始める
        val fitnessOptions = FitnessOptions.builder()
        fitnessOptions.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
        val account = GoogleSignIn.getAccountForExtension(this, fitnessOptions.build())
        Fitness.getRecordingClient(this, account)
            .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addOnSuccessListener { Log.i("getFitness", "Successfully subscribed!") }
            .addOnFailureListener { Log.i("getFitness", "There was a problem subscribing."+it) }

        val fitnessOptions_2 = FitnessOptions.builder()
        fitnessOptions_2.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
        val googleSignInAccount = GoogleSignIn.getAccountForExtension(this, fitnessOptions_2.build())

        val cal = Calendar.getInstance()
        // Calendar.set(year, month, 1, 0, 0, 0): the start time becomes the first day of the
        // current month at 00:00:00. For example, any moment in March gives March 1 at midnight.
        cal[cal[Calendar.YEAR], cal[Calendar.MONTH], 1, 0, 0] = 0
        val startTime = cal.timeInMillis
        val endTime = Date().time

        val request = DataReadRequest.Builder()
            .aggregate(
                DataType.TYPE_STEP_COUNT_DELTA,
                DataType.AGGREGATE_STEP_COUNT_DELTA
            )
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .bucketByTime(2, TimeUnit.DAYS)
            .build()

        // Tasks.await blocks, and the Tasks library refuses to run it on the main thread, so the
        // daily-total read runs on its own thread.
        Thread(Runnable {
            val dataSource = DataSource.Builder()
                .setAppPackageName("")
                .setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .build()

            val responseRequest = DataReadRequest.Builder()
                .aggregate(dataSource)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build()

            // 当日の歩数合計を取得
            val response = Fitness.getHistoryClient(this, googleSignInAccount!!)
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            Log.d("response", "$response")
            // An ExecutionException from a failed read ends the runnable. The result is only
            // logged.
            val readDataResult = try { Tasks.await(response) } catch (e: ExecutionException) { return@Runnable }
            Log.d("readDataResult", "$readDataResult")
        }).start()
    }

    // Handles results only when the result is RESULT_OK and data is present. Code 1 is a scan
    // result, and RC_SIGN_IN checks whether the Google sign-in task succeeded before fetching
    // steps.
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                qrResult(data)
            }
            if (requestCode == RC_SIGN_IN) {
                if (GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful) {
                    //歩数を取得して送信します。
                    FitnessAsyncTask().execute()
                }else{
                    Log.d("fail","sign in")
                }
                val fitnessOptions = FitnessOptions.builder()
                fitnessOptions.addDataType(
                    DataType.TYPE_STEP_COUNT_DELTA,
                    FitnessOptions.ACCESS_READ
                )
                val googleSignInAccount = GoogleSignIn.getAccountForExtension(this, fitnessOptions.build())
            }
        }
    }

    // Vibrates for 300 ms to confirm the scan. Then it opens a page from the scanned text in one
    // of four ways: a date-based page, a dated folder page, a decrypted page name, or the raw text
    // when it is not a location address. Decrypted employee codes instead register the employee
    // and open nothing.
    private fun qrResult(data: Intent?) {
        data ?: return
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator;
        // VibrationEffect exists from API 26, and older versions use the deprecated duration-only
        // vibrate call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(300);
        }
        var url = ""
        val result = "${data.getStringExtra("")}"
        val failed = data.getStringExtra("failed")
        // A non-empty failure message from the scanner is shown in a dialog, and nothing opens.
        if (failed != "") {
            AlertDialog.Builder(this)
                .setMessage(failed)
                .setNegativeButton("") { _, _ -> }
                .show()
            return
        }
        if (result.split(*charArrayOf()).first() == this.getString(R.string.url_location)) {
            //適切な２次元コードが読み込まれている場合
            val uri = Uri.parse(result).getQueryParameter("")
            // Same four-hour date shift as in processOnNewIntent. For example, a scan at 03:59
            // opens the previous day's page.
            if (uri == "naniha") {
                val str = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply{
                    add(Calendar.HOUR, -4)
                }.time)
                val url = Uri.parse("https://www.station-portal.example/view/naniha/" + str +".html")
                navigate(url)
                return
            } else if((uri != null && uri.contains(""))){
                val str_ch = uri.split("").last()
                val str_date = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply{
                    add(Calendar.HOUR, -4)
                }.time)
                val url_ch = Uri.parse("https://www.station-portal.example/view/" + str_ch + "/" + str_date + ".html")
                Log.d("url", "${url_ch}")
                navigate(url_ch)
                return
            }
            var str = ""
            var isEmployee = false
            // Decrypts the query value the same way as processOnNewIntent, including the
            // trailing-zero trim. Decrypted text that starts with the strEmployee resource is
            // treated as an employee code, and any other text becomes a page name.
            try {
                //復号の処理
                val key = SecretKeySpec(this.getString(R.string.encryptKey).toByteArray(), "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(this.getString(R.string.encryptIv).toByteArray()))
                val result = cipher.doFinal(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Base64.getDecoder().decode(uri) else android.util.Base64.decode(uri, android.util.Base64.DEFAULT))
                //末尾の\0の除去
                var i = result.size - 1
                var byte_count = 0
                while (-1 < i && result[i].toInt() == 0) {
                    byte_count++
                    i--
                }
                val result_trim = ByteArray(result.size - byte_count)
                System.arraycopy(result, 0, result_trim, 0, result.size - byte_count)
                str = String(result_trim)
                val strEmployee = this.getString(R.string.strEmployee)
                if(!str.startsWith(strEmployee)){
                    url = "" + str +".html"
                    Log.d("result", String(result_trim))
                } else {
                    // 社員用コードの場合は登録処理のみ行い、画面遷移はしない
                    isEmployee = true
                    // The employee id is what follows the prefix. It is posted with the app
                    // number, and MyAsyncEmployeeTask shows the server's answer.
                    val employee_id = str.removePrefix(this@MainActivity.getString(R.string.strEmployee))
                    MyAsyncEmployeeTask(employee_id).execute()
                }
            } catch (e: Exception) {
                // 復号できない場合はそのまま遷移処理へ進む
            }finally {
                // isEmployee stops navigation only for employee codes. After a failed decrypt, url
                // is still its initial value when navigation runs.
                if (!isEmployee) {
                    val qr_url = Uri.parse(url)
                    navigate(qr_url)
                }
            }
        }else {
            // Scanned text that is not a location address opens as is in WebActivity.
            val qr_url = Uri.parse(result)
            navigate(qr_url)
        }
    }

    // Opens WebActivity with the given Uri. startActivity sits in finally, so it runs even if
    // setting the data throws.
    private fun navigate(url: Uri) {
        val intent = Intent(this, WebActivity::class.java)
        try {
            intent.setData(url)
        } catch (e: Exception) {
            intent.setData(Uri.parse(""))
        } finally {
            startActivity(intent)
        }
    }

    // Closes the drawer first, then opens the page for the chosen item. Returning false tells
    // NavigationView not to mark the item as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        when (item.itemId) {
            // My page adds the stored app number to the url_mypage resource and opens it in
            // MyPageActivity, not WebActivity.
            R.id.menu_item_mypage -> {
                val sp = getSharedPreferences("Save", MODE_PRIVATE)
                val number = sp.getString("number", "")
                val intent = Intent(this, MyPageActivity::class.java)
                intent.setData(Uri.parse(getString(R.string.url_mypage) + "" + number))
                startActivity(intent)
            }
            R.id.menu_item_notification -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.setData(Uri.parse(getString(R.string.url_notification)))
                    .setAction(Intent.ACTION_VIEW)
                startActivity(intent)
            }
            R.id.menu_item_easy_mode -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.setData(Uri.parse(getString(R.string.url_easy_mode)))
                    .setAction(Intent.ACTION_VIEW)
                startActivity(intent)
            }
            R.id.menu_item_weather -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.setData(Uri.parse(getString(R.string.url_weather)))
                    .setAction(Intent.ACTION_VIEW)
                startActivity(intent)
            }
            R.id.menu_item_aboutHtv -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.setData(Uri.parse("https://www.station-corp.example/corporation/outline/"))
                startActivity(intent)
            }
            R.id.menu_item_privacy -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.setData(Uri.parse("https://www.station-corp.example/corporation/privacy-policy/"))
                    .setAction(Intent.ACTION_VIEW)
                startActivity(intent)
            }
            R.id.menu_item_version -> {
                val intent = Intent(this, WebActivity::class.java)
                intent.setData(Uri.parse("https://www.station-portal.example/view/version/"))
                startActivity(intent)
            }
        }
        return false
    }

    // Pages call this through the client listeners. Tab names that Menu.indexOf does not map to a
    // non-negative index are ignored.
    override fun onTabChanged(tab: String) {
        val screen = Menu.indexOf(tab)
        if (screen >= 0) {
            findViewById<ViewPager>(R.id.view_pager).setCurrentItem(screen)
        }
    }

    // Fades the left and right scroll hint arrows by scroll position. The alpha property doubles
    // as a state flag: 1f marks an arrow faded out by the fill-after animation, and 0.9f marks it
    // visible. Both at 0f, as removeTabIcon leaves them, resets them to visible first.
    fun displayTabIcon() {
        val outAnimation = AlphaAnimation(0.9f, 0f)
        outAnimation.duration = 300
        outAnimation.fillAfter = true
        val inAnimation = AlphaAnimation(0.0f, 0.9f)
        inAnimation.duration = 300
        inAnimation.fillAfter = true
        val iLeft = findViewById<ImageView>(R.id.tabLeft)
        val iRight = findViewById<ImageView>(R.id.tabRight)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        if (iLeft.alpha == 0f && iRight.alpha == 0f) {
            iLeft.alpha = 0.9f
            iRight.alpha = 0.9f
        }
        // At the left edge (scrollX 0) the left arrow fades out. Otherwise it fades back in, but
        // only if it was marked faded, so repeated scroll events do not restart the animation.
        if (tabs.scrollX <= 0) {
            iLeft.startAnimation(outAnimation)
            iLeft.alpha = 1f
        } else {
            if (iLeft.alpha == 1f) {
                iLeft.startAnimation(inAnimation)
                iLeft.alpha = 0.9f
            }
        }
        // The right arrow hides once the visible right edge reaches the width of the tab strip.
        // For example, scrollX 600 plus width 400 against a strip 1000 wide counts as the end.
        if (tabs.scrollX + tabs.width >= tabs.getChildAt(0).width) {
            iRight.startAnimation(outAnimation)
            iRight.alpha = 1f
        } else {
            if (iRight.alpha == 1f) {
                iRight.startAnimation(inAnimation)
                iRight.alpha = 0.9f
            }
        }
    }

    // Marks both arrows as neither shown nor faded. Easy mode calls this because it hides the
    // tabs.
    fun removeTabIcon() {
        val iLeft = findViewById<ImageView>(R.id.tabLeft)
        val iRight = findViewById<ImageView>(R.id.tabRight)
        iLeft.alpha = 0f
        iRight.alpha = 0f
    }

    // Runs on every resume. It starts the tutorial once per activity instance, reapplies easy mode
    // in case another screen changed it, then applies and clears the "screen" tab request that a
    // notification left in preferences.
    override fun onResumeFragments() {
        super.onResumeFragments()

        if (!numFlg) {
            val intent = Intent(this, TutorialActivity::class.java)
            intent.setData(Uri.parse("https://www.station-portal.example/view/tutorial/index.html"))
            startActivity(intent)
            numFlg = true
        }
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        //表示モード処理
        changeEasyModeLayout()
        // A non-null, non-empty "screen" value switches tabs through onTabChanged, and the value
        // is then overwritten so the next resume does not apply it again.
        val text = sp.getString("screen", "") //通知による遷移の場合
        if (text != "" && text != null) {
            onTabChanged(text)
        }
        sp.edit().putString("screen", URLDecoder.decode("", "UTF-8")).apply()

        sp.getString("", "")
    }

    // The weather button opens the default weather page when no municipality is saved, and the
    // municipality's page in easy mode. Otherwise it switches the pager to the weather tab with
    // animation.
    @Throws(UnsupportedEncodingException::class)
    fun onTableClick(view: View) {
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        val weather_kind = sp.getString("weather", "default")
        if (weather_kind == "default") {
            val intent = Intent(this, WebActivity::class.java)
            intent.setData(Uri.parse(getString(R.string.url_weather)))
                .setAction(Intent.ACTION_VIEW)
            startActivity(intent)
        } else if(sp.getString("easy", "") == "1"){
            val intent = Intent(this, WebActivity::class.java)
            // URLEncoder.encode, which declares UnsupportedEncodingException, is why the method
            // declares it.
            intent.setData(Uri.parse("https://www.station-portal.example/view/weather/index.html?code=" + URLEncoder.encode(weather_kind, "UTF-8")))
                .setAction(Intent.ACTION_VIEW)
            startActivity(intent)
        } else {
            val viewPager = findViewById<ViewPager>(R.id.view_pager)
            viewPager.setCurrentItem(Menu.indexOf("weather"), true)
        }
    }

    //Analyticsの送信用関数です。
    override fun postAnalytics(url: String) {
        Log.d("Analytics SETTING Main", url)
        val bundle = Bundle()
        bundle.putString("name", "")
        bundle.putString("url", url)
        firebaseAnalytics.logEvent("showWebview_Android", bundle)
    }

    // Undoes fullScreenStart: locks portrait, restores the saved system UI flags, unlocks the
    // drawer and brings the nav view back to the front.
    override fun fullScreenEnd() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = systemUiVisibility
        isfullscreen = false
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        binding.navView.bringToFront()
    }

    // Lets the user rotate, hides the status bar and locks the drawer closed. It saves the current
    // UI flags and tab scroll position so fullScreenEnd and the tab layout listener can restore
    // them.
    override fun fullScreenStart() {
        val tabs = findViewById<TabLayout>(R.id.tabs)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        isfullscreen = true
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        systemUiVisibility = window.decorView.systemUiVisibility
        tabScroll = tabs.scrollX
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> Log.d("Configurations", "ORIENTATION_LANDSCAPE")
            Configuration.ORIENTATION_PORTRAIT -> Log.d("Configurations", "ORIENTATION_PORTRAIT")
        }
        // Only in full screen: portrait shows the system bars, and landscape uses sticky immersive
        // mode to hide the status and navigation bars.
        if (isfullscreen) {
            when(newConfig.orientation){
                Configuration.ORIENTATION_PORTRAIT -> window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_VISIBLE
                Configuration.ORIENTATION_LANDSCAPE ->
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    // Registers a new back handler each time it is called. The dispatcher uses the most recently
    // added enabled callback, so back hides the custom video view in full screen and finishes the
    // activity otherwise.
    override fun onBackKey(call: WebChromeClient.CustomViewCallback?) {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Handle the back button press
                if(isfullscreen){
                    call?.onCustomViewHidden()
                }else {
                    finish()
                }
            }
        }
        // Register the callback with the onBackPressedDispatcher
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
    かんたん操作モード用のレイアウト変更処理
     */
    private fun changeEasyModeLayout() {
        // ローカルストレージ情報取得
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        val easyMode = sp.getString("easy", "")
        // レイアウト取得
        val tabsLayout = findViewById<TabLayout>(R.id.tabs)
        val easyModeOnLayout = findViewById<FrameLayout>(R.id.easy_mode_on_layout)
        val easyModeOffLayout = findViewById<LinearLayout>(R.id.easy_mode_off_layout)
        // 初回起動時の表示制御
        if (sp.getString("tutorial", "") != "") {
            if (easyMode == "1") { // かんたん操作モードがONの場合
                tabsLayout.visibility = View.GONE
                easyModeOnLayout.visibility = View.VISIBLE
                easyModeOffLayout.visibility = View.GONE
                // The fragment tag keeps repeated calls from adding a second easy-mode
                // WebFragment.
                if (supportFragmentManager.findFragmentByTag("easyModeFragment") == null) {
                    val fragment = WebFragment()
                    val ft = supportFragmentManager.beginTransaction()
                    ft.add(R.id.easy_mode_fragment, fragment, "easyModeFragment")
                    ft.commit()
                }
                removeTabIcon()
            } else { // かんたん操作モードがOFFの場合
                tabsLayout.visibility = View.VISIBLE
                easyModeOnLayout.visibility = View.GONE
                easyModeOffLayout.visibility = View.VISIBLE
                val viewPager = findViewById<ViewPager>(R.id.view_pager)
                // The pager, listeners and tabs are set up only once, while the pager has no
                // adapter yet. Later calls only switch visibility.
                if (viewPager.adapter == null) {
                    val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
                    viewPager.adapter = sectionsPagerAdapter
                    viewPager.addOnPageChangeListener(object :
                        ViewPager.SimpleOnPageChangeListener() {
                        // Holds the real page to jump to after the user lands on a dummy edge
                        // page, or -1 when no jump is pending.
                        var jump = -1

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        // Landing on dummy page 0 queues a jump to the next-to-last page, and
                        // landing on the last page queues page 1. For example, with 13 Menu
                        // entries, page 0 jumps to 11 and page 12 jumps to 1, which makes the tabs
                        // wrap around.
                        override fun onPageSelected(position: Int) {
                            // 両端のダミーページに来たら反対側の実ページへ移動する
                            if (position == 0) {
                                jump = Menu.all().size - 2
                            }
                            if (position == Menu.all().size - 1) {
                                jump = 1
                            }
                            //ローカルデータに保存
                            getSharedPreferences("Save", MODE_PRIVATE).edit()
                                .putString("page", URLDecoder.decode(position.toString(), "UTF-8"))
                                .apply()
                        }

                        // The jump waits for the scroll to settle, and setCurrentItem runs without
                        // animation, so the wrap to the opposite real page is not visible.
                        override fun onPageScrollStateChanged(state: Int) {
                            if (state == ViewPager.SCROLL_STATE_IDLE && jump >= 0) {
                                viewPager.setCurrentItem(jump, false)
                                jump = -1
                            }
                            if (state == ViewPager.SCROLL_STATE_IDLE) {
                                val tabs = findViewById<TabLayout>(R.id.tabs)
                                val tabLayout = tabs.getChildAt(0) as LinearLayout
                                // If the current tab view is not marked selected, only the real
                                // tabs (indices 1 to childCount − 2) are reselected, and the strip
                                // scrolls to the current one.
                                if (!tabLayout.getChildAt(viewPager.currentItem).isSelected) {
                                    for (i in 1 until tabLayout.childCount - 1) {
                                        tabLayout.getChildAt(i).isSelected = viewPager.currentItem == i
                                        if (viewPager.currentItem == i) tabs.setScrollPosition(
                                            i,
                                            0f,
                                            false
                                        )
                                    }
                                }
                            }
                        }
                    })
                    // The tabs are built from the adapter's pages. The loop then gives each tab
                    // the custom layout and the drawable whose name is in the Menu entry's icon
                    // field, in order.
                    tabsLayout.setupWithViewPager(viewPager)
                    var count = 0
                    for (menu in Menu.all()) {
                        val tab = tabsLayout.getTabAt(count)
                        count += 1
                        print("" + count)
                        tab?.setCustomView(R.layout.tab)
                        tab?.setIcon(resources.getIdentifier(menu.icon, "drawable", packageName))
                    }
                    val tabLayout = tabsLayout.getChildAt(0) as LinearLayout
                    // The first and last tabs belong to the dummy edge pages, so they are hidden
                    // from the strip.
                    tabLayout.getChildAt(Menu.all().size - 1).visibility = View.GONE
                    tabLayout.getChildAt(0).visibility = View.GONE
                    // When the strip gets narrower, as when leaving full screen, it restores the
                    // scroll position saved by fullScreenStart. Every layout change refreshes the
                    // arrows.
                    tabsLayout.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                        if (oldRight > right) {
                            tabsLayout.scrollX = tabScroll
                        }
                        displayTabIcon()
                    }
                    tabsLayout.setOnScrollChangeListener { view, i, i2, i3, i4 -> displayTabIcon() }
                    //タブを開いた時に通知のキャッシュを消す
                    sp.edit().putString("cache", URLDecoder.decode("", "UTF-8")).apply()
                    sp.getString("page", "")
                    // Starts on page 1, the first real page, without animation.
                    viewPager.setCurrentItem(1, false)
                }
            }
        }
    }

    // Posts the app number and the scanned employee id to url_employee. On code "0" it saves the
    // "employee" boolean and shows the server's reason, and on any other code it shows the reason
    // without a title.
    inner class MyAsyncEmployeeTask(empId : String) : AsyncTask<Void?, Int?, Void?>() {
        private var jsonResult: JSONObject? = null
        /**
         * Preferences and the app number are read when the task is created on the main thread, not
         * in doInBackground.
         */
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        private val number: String = sp.getString("number", "").toString()
        private val eId: String = empId

        override fun doInBackground(vararg params: Void?): Void? {
            // No request is made without a stored app number, so jsonResult stays null and
            // onPostExecute does nothing.
            if (number != "") {
                // 送信先URL
                val url = URL(getString(R.string.url_employee))
                val result = StringBuffer("")
                var reader: BufferedReader? = null
                var `is`: InputStream? = null
                var connection: HttpURLConnection? = null
                try {
                    // URLへ接続
                    connection = url.openConnection() as HttpURLConnection
                    // 接続時のタイムアウトを設定
                    connection.connectTimeout = 0
                    // HttpURLConnection treats a timeout of 0 as no limit, so both connect and
                    // read wait indefinitely.
                    connection.readTimeout = 0
                    // POSTリクエストに指定
                    connection.requestMethod = "POST"
                    // キャッシュを使用しない
                    connection.useCaches = false
                    // 出力ストリームにPostデータを送信
                    connection.doOutput = true
                    // 入力ストリーム(レスポンス取得処理)を有効化
                    connection.doInput = true
                    // 出力ストリーム取得
                    val os: OutputStream = connection.outputStream
                    // PrintStreamでラップ＆出力データ設定

                    val ps = PrintStream(os, true, "UTF-8")
                    // The body is form-encoded by hand, and the values are concatenated without
                    // URL encoding.
                    ps.print("app_number=" + number +  "&now_employee=" + eId)
                    ps.close()

                    // The body is read only on HTTP 200. For any other status the buffer stays
                    // empty, so JSONObject("") throws JSONException, jsonResult stays null and
                    // onPostExecute returns early.
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val inputStream: InputStream = connection.inputStream
                        `is` = inputStream
                        // 受け取ったデータを文字列に変換する
                        reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        var tmpStr: String? = null
                        while (reader.readLine().also { tmpStr = it } != null) {
                            result.append(tmpStr)
                        }
                    }
                    jsonResult = JSONObject(result.toString())
                } catch (e: IOException) {
                    e.message?.let { Log.d("HTTP", it) }
                } catch (e: JSONException) {
                    e.message?.let { Log.d("HTTP", it) }
                } finally {
                    // 入力ストリームやリーダは順番と逆順に閉じる
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.message?.let { Log.d("HTTP", it) }
                    }
                    try {
                        `is`?.close()
                    } catch (e: IOException) {
                    }
                    // HttpURLConnectionを閉じる
                    connection?.disconnect()
                }
            }
            return null
        }

        //HttpAsyncTaskでのレスポンス結果について
        override fun onPostExecute(res: Void?) {
            // onPostExecute runs on the main thread, which is why the dialogs can be shown here.
            super.onPostExecute(res)
            if (jsonResult == null) return
            // The "code" value is compared as text, so a number 0 and a string "0" are treated the
            // same.
            if("${jsonResult!!.get("code")}" == "0"){
                val employee = "${jsonResult!!.get("employee")}" == "1"
                sp.edit().putBoolean("employee", employee).apply()
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage("${jsonResult!!.get("reason")}")
                    .setPositiveButton("", null)
                    .show()
            }else{
                AlertDialog.Builder(this@MainActivity)
                    .setMessage("${jsonResult!!.get("reason")}")
                    .setPositiveButton("", null)
                    .show()
            }
        }
    }

    // Runs getFitness off the main thread. jsonResult is not assigned anywhere in this task.
    inner class FitnessAsyncTask() : AsyncTask<Void?, Int?, Void?>() {
        private var jsonResult: JSONObject? = null
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        private val number: String = sp.getString("number", "").toString()


        override fun onPostExecute(res: Void?) {
            super.onPostExecute(res)
            if (jsonResult == null) return
            if("${jsonResult!!.get("code")}" != "0"){
                AlertDialog.Builder(this@MainActivity)
                    .setMessage("${jsonResult!!.get("reason")}")
                    .setPositiveButton("", null)
                    .show()
            }
        }

        override fun doInBackground(vararg params: Void?): Void? {
            getFitness()
            return null
        }
    }

    // Registers the push token for the stored app number at url_setToken. On code "0" it saves the
    // token, which is what lets the onCreate listener skip sending an unchanged token.
    inner class TokenAsyncTask(private val token: String) : AsyncTask<Void?, Int?, Void?>() {
        private var jsonResult: JSONObject? = null
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        private val number: String = sp.getString("number", "").toString()
        override fun doInBackground(vararg params: Void?): Void? {
            if (number != "") {
                // 送信先URL
                val url = URL(getString(R.string.url_setToken))
                val result = StringBuffer("")
                var reader: BufferedReader? = null
                var `is`: InputStream? = null
                var connection: HttpURLConnection? = null
                try {
                    // URLへ接続
                    connection = url.openConnection() as HttpURLConnection
                    // 接続時のタイムアウトを設定
                    connection.connectTimeout = 0
                    connection.readTimeout = 0
                    // POSTリクエストに指定
                    connection.requestMethod = "POST"
                    // キャッシュを使用しない
                    connection.useCaches = false
                    // 出力ストリームにPostデータを送信
                    connection.doOutput = true
                    // 入力ストリーム(レスポンス取得処理)を有効化
                    connection.doInput = true
                    // 出力ストリーム取得
                    val os: OutputStream = connection.outputStream
                    // PrintStreamでラップ＆出力データ設定

                    val ps = PrintStream(os, true, "UTF-8")
                    ps.print("app_number=" + number +  "&token=" + token)
                    ps.close()

                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val inputStream: InputStream = connection.inputStream
                        `is` = inputStream
                        // 受け取ったデータを文字列に変換する
                        reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        var tmpStr: String? = null
                        while (reader.readLine().also { tmpStr = it } != null) {
                            result.append(tmpStr)
                        }
                    }
                    jsonResult = JSONObject(result.toString())
                } catch (e: IOException) {
                    e.message?.let { Log.d("HTTP", it) }
                } catch (e: JSONException) {
                    e.message?.let { Log.d("HTTP", it) }
                } finally {
                    // 入力ストリームやリーダは順番と逆順に閉じる
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.message?.let { Log.d("HTTP", it) }
                    }
                    try {
                        `is`?.close()
                    } catch (e: IOException) {
                    }
                    // HttpURLConnectionを閉じる
                    connection?.disconnect()
                }
            }
            return null
        }
        //HttpAsyncTaskでのレスポンス結果について
        override fun onPostExecute(res: Void?) {
            super.onPostExecute(res)
            if (jsonResult == null) return
            //　ローカルストレージにトークンの登録結果を保存
            if("${jsonResult!!.get("code")}" == "0"){
                // The saved value is what onCreate compares with the next token it receives.
                sp.edit().putString("token", URLDecoder.decode(token, "UTF-8")).apply()
            }
        }
    }

    // Posts the app number and the saved municipality ("default" if unset) to url_getWeather. On
    // code "0" it decodes the animated PNG at the returned image URL into imageButton2, and
    // otherwise it shows the reason.
    inner class WeatherAsyncTask() : AsyncTask<Void?, Int?, Void?>() {
        private var jsonResult: JSONObject? = null
        val sp = getSharedPreferences("Save", MODE_PRIVATE)
        private val number: String = sp.getString("number", "").toString()
        override fun doInBackground(vararg params: Void?): Void? {
            if (number != "") {
                // 送信先URL
                val url = URL(getString(R.string.url_getWeather))
                val result = StringBuffer("")
                var reader: BufferedReader? = null
                var `is`: InputStream? = null
                var connection: HttpURLConnection? = null
                try {
                    // URLへ接続
                    connection = url.openConnection() as HttpURLConnection
                    // 接続時のタイムアウトを設定
                    connection.connectTimeout = 0
                    connection.readTimeout = 0
                    // POSTリクエストに指定
                    connection.requestMethod = "POST"
                    // キャッシュを使用しない
                    connection.useCaches = false
                    // 出力ストリームにPostデータを送信
                    connection.doOutput = true
                    // 入力ストリーム(レスポンス取得処理)を有効化
                    connection.doInput = true
                    // 天気情報の取得(天気図表示用)
                    val weatherKind = sp.getString("weather", "default")
                    // 出力ストリーム取得
                    val os: OutputStream = connection.outputStream
                    // PrintStreamでラップ＆出力データ設定

                    val ps = PrintStream(os, true, "UTF-8")
                    ps.print("app_number=" + number + "&municipalities=" + weatherKind)
                    ps.close()

                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val inputStream: InputStream = connection.inputStream
                        `is` = inputStream
                        // 受け取ったデータを文字列に変換する
                        reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        var tmpStr: String? = null
                        while (reader.readLine().also { tmpStr = it } != null) {
                            result.append(tmpStr)
                        }
                    }
                    jsonResult = JSONObject(result.toString())
                } catch (e: IOException) {
                    e.message?.let { Log.d("HTTP", it) }
                } catch (e: JSONException) {
                    e.message?.let { Log.d("HTTP", it) }
                } finally {
                    // 入力ストリームやリーダは順番と逆順に閉じる
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.message?.let { Log.d("HTTP", it) }
                    }
                    try {
                        `is`?.close()
                    } catch (e: IOException) {
                    }
                    // HttpURLConnectionを閉じる
                    connection?.disconnect()
                }
            }
            return null
        }

        //HttpAsyncTaskでのレスポンス結果について
        override fun onPostExecute(res: Void?) {
            super.onPostExecute(res)
            if (jsonResult == null) return
            if("${jsonResult!!.get("code")}" == "0"){
                weatherImageUrl = "${jsonResult!!.get("image")}"
                val imageButton = findViewById<ImageButton>(R.id.imageButton2)
                // The APNG decoder loads the image from the URL itself and sets it on the button.
                // This task only passes along the address from the response.
                ApngDecoder.decodeApngAsyncInto(
                    this@MainActivity,
                    URL(weatherImageUrl),
                    imageButton
                )
            }else{
                AlertDialog.Builder(this@MainActivity).setMessage("${jsonResult!!.get("reason")}").setPositiveButton("", null).show()
            }
        }
    }

    // Only an explicit "OFF" switch unsubscribes from both topics. Any other value, including a
    // missing one, subscribes again on each launch.
    inner class MyAsyncTask : AsyncTask<Void?, Int?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            // 通知設定に応じてトピックの購読を切り替える
            val sp = getSharedPreferences("Save", MODE_PRIVATE)
            if (sp.getString("switch", "") == "OFF") {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_all))
                FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic(getString(R.string.topic_android))
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_all))
                FirebaseMessaging.getInstance()
                    .subscribeToTopic(getString(R.string.topic_android))
            }
            return null
        }
    }

    // Request codes for Google Fit permission, activity recognition and sign-in. The camera
    // request uses 200 and the scanner activity uses 1, both written inline.
    companion object {
        private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 100
        private const val PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION = 300
        private const val RC_SIGN_IN = 400
    }
}
