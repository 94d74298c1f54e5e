/*
 * Shows the tutorial page in a WebView and records in the "Save" preferences that the tutorial was
 * seen, which SplashActivity reads on later launches. onCreate configures the WebView, installs
 * AppWebClient and registers this activity as its close listener. It then wires swipe-to-refresh
 * and loads the page given as the intent's data URI. The tutorial key is set to "done" by onClose,
 * onBackClick and onBackPressed, and all three end the activity.
 */
package jp.selvonex.ybc_app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.URLDecoder
import jp.selvonex.ybc_app.ui.main.AppWebClient

class TutorialActivity : AppCompatActivity(), AppWebClient.OnClosedListener {

    /**
     * Held as the base type; the branch for versions before Android 8 casts it back to
     * AppWebClient to register the listener.
     */
    lateinit var mWebViewClient: WebViewClient

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //端末の向きはユーザー設定に従う
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        setContentView(R.layout.activity_tutorial)

        //WebViewを取得し、設定をセットする
        val webView = findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = true
        mWebViewClient = AppWebClient(false)
        webView.webViewClient = mWebViewClient
        // WebView.webViewClient can only be read from API 26, so older devices reach the client
        // through the mWebViewClient field; both paths register this activity, which always
        // implements OnClosedListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (webView.webViewClient as? AppWebClient)?.apply {
                (this@TutorialActivity as? AppWebClient.OnClosedListener)?.let {
                    setOnClosedListener(it)
                }
            }
        } else {
            (mWebViewClient as AppWebClient).let { client ->
                (this@TutorialActivity as? AppWebClient.OnClosedListener)?.let {
                    client.setOnClosedListener(it)
                }
            }
        }

        //スワイプ時にサイトをリロードする
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh spinner is cleared right away instead of waiting for the reload to finish.
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
            swipeRefreshLayout.isRefreshing = false

            //キャッシュを削除する
            webView.clearCache(true)
            // If the current page is the bundled error asset, a reload would show it again, so the
            // tutorial URL is loaded instead.
            if (webView.url == "file:///android_asset/error/index.html") {
                webView.loadUrl("https://www.company-app.example/view/tutorial/index.html")
            }

        }
        // After recreation, restoreState brings back the WebView history; a first start loads the
        // data URI of the launching intent.
        if (savedInstanceState != null) {
            Log.d("WEB", "restoreState")
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(intent.data.toString())
        }
        webView.loadUrl(intent.data.toString())

        sendNotification()
    }

    private fun sendNotification() {
        // The same channel id from resources is used for the builder and for the channel created
        // below.
        val channelId = getString(R.string.channel_id)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
        with(builder) {
            setSmallIcon(R.mipmap.icon_statusbar_b2)
            setContentTitle("title")
            setContentText("body")
            // Priority is HIGH from Android 7 and MAX before it; Android 8 and later take
            // importance from the channel instead.
            setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_MAX)
            setAutoCancel(true)
            setColor(ContextCompat.getColor(this@TutorialActivity, R.color.htvPush))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setTicker("title" + "body")
            setStyle(NotificationCompat.BigTextStyle().bigText("body"))
            // The sound, vibration and lights flags are OR-combined into one defaults bitmask.
            setDefaults(Notification.DEFAULT_SOUND.or(Notification.DEFAULT_VIBRATE).or(Notification.DEFAULT_LIGHTS))
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).also {
                setSound(it)
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // NotificationChannel の作成(Android 8 以上)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists updates it rather than adding a
            // second one.
            NotificationChannel(channelId, "アプリ起動中", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "説明"
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    /**
     * Called by AppWebClient through the listener registered in onCreate.
     */
    override fun onClose() {
        //判定用の保存データを作る
        val sp = this.getSharedPreferences("Save", MODE_PRIVATE)
        val editor = sp.edit()
        // URLDecoder returns "done" unchanged since it holds no escapes; any non-empty value makes
        // SplashActivity set numFlg.
        editor.putString("tutorial", URLDecoder.decode("done", "UTF-8")).apply()

        finish()
    }

    //BackButton をクリックした場合の処理
    fun onBackClick(view: View) {
        //判定用の保存データを作る
        val sp = this.getSharedPreferences("Save", MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("tutorial", URLDecoder.decode("done", "UTF-8")).apply()

        finish()
    }

    /**
     * super.onBackPressed finishes the activity first; the flag is still saved because apply
     * updates memory at once and writes to disk in the background.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        //判定用の保存データを作る
        val sp = this.getSharedPreferences("Save", MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("tutorial", URLDecoder.decode("done", "UTF-8")).apply()
    }

}
