package jp.selvonex.ybc_app.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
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

import jp.selvonex.ybc_app.MainActivity
import jp.selvonex.ybc_app.Menu
import jp.selvonex.ybc_app.MyPageActivity
import jp.selvonex.ybc_app.R
import jp.selvonex.ybc_app.ReadQrActivity
import jp.selvonex.ybc_app.ShowQrActivity
import jp.selvonex.ybc_app.WebActivity

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * When openActivity is true, the cover view is found two parents above the WebView, the page
 * header and bottom nav are hidden, and http links open a new WebActivity. When it is false, the
 * cover view is found from the root view and links mostly load in place.
 */
open class AppWebClient(val openActivity:Boolean) : WebViewClient() {
    /**
     * Set to true by signinGoogle before it hands off to the host activity.
     */
    var signin = false
    /**
     * Written by ShareAsyncTask.onPostExecute with the string that MediaStore.insertImage returns,
     * and read by showShareImage as EXTRA_STREAM. showShareImage therefore relies on that
     * assignment having run first.
     */
    var path: String = ""

    /**
     * Read only in the location-link handling. When true, the computed page opens in a new
     * WebActivity; when false, it loads into the current WebView. Nothing in this class changes
     * it.
     */
    var firstWeb = true

    /**
     * -1 means the WebView is not a tab. A value of 0 or more indexes Menu.all() and is compared
     * with Menu.indexOf of the saved pushUrl before points are awarded.
     */
    var tabnum = -1
    var activity = Activity()
    private var reload:OnReloadListener? = null
    private var call:OnClickableListener? = null
    private var analytics:OnAnalyticsListener? = null
    /**
     * Set in onPageStarted and never cleared here. From the first page start onward, every
     * finished page with a non-null url is reported to the analytics listener.
     */
    private var startAnalytics = false
    private var callback:OnTabChangedListener? = null
    private var callclose:OnClosedListener? = null



    /**
     * Runs only when the host calls reloaded().
     */
    interface OnReloadListener{
        fun webReload()
    }
    /**
     * Receives the finished url at the end of every onPageFinished that gets past the closed-page
     * check.
     */
    interface OnClickableListener{
        fun clickableCheck(url: String)
    }
    /**
     * Receives the url of each finished page once a page start has been seen.
     */
    interface OnAnalyticsListener{
        fun postAnalytics(url: String)
    }
    /**
     * Receives the host of a "screen:" link. The throws clause is declared so Java implementations
     * may throw UnsupportedEncodingException.
     */
    interface OnTabChangedListener{
        @Throws(UnsupportedEncodingException::class)
        fun onTabChanged(tab:String)
    }
    /**
     * Fires when a finished page has no url, on a "close:" link, or when an opened social link
     * leaves a blank page with no history to go back to.
     */
    interface OnClosedListener{
        fun onClose()
    }
    /**
     * Each setter keeps one listener per kind, so a second call replaces the first.
     */
    fun setOnReloadListener(callback: OnReloadListener) {
        this.reload = callback
    }
    fun setOnClickableListener(callback: OnClickableListener) {
        this.call = callback
    }
    fun setOnAnalyticsListener(callback: OnAnalyticsListener) {
        this.analytics = callback
    }
    fun setOnTabChangedListener(callback: OnTabChangedListener) {
        this.callback = callback
    }

    fun setOnClosedListener(callback: OnClosedListener){
        this.callclose = callback
    }


    /**
     * Lets the host trigger its own reload handler through this client. Nothing happens if no
     * listener is set.
     */
    fun reloaded(){
        reload?.webReload()
    }

    /**
     * Resends form POST data without asking whenever the platform supplies a resend message. Only
     * when that message is null does the default handling run.
     */
    override fun onFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?
    ) {
        if (resend != null) {
            resend.sendToTarget()
        } else {
            super.onFormResubmission(view, dontResend, resend)
        }
    }

    /**
     * Only a failure of the main document swaps in the bundled error page. Failed images or
     * scripts leave the current page as it is.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) {
            view?.loadUrl("file:///android_asset/error/index.html")
        }
    }

    /**
     * Shows coverView at every page start; onPageFinished hides it with the same lookup, so the
     * two lookups must stay in step.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        startAnalytics = true

        if(openActivity){
            // The cover is expected to be a sibling of the WebView's parent, for example a WebView
            // inside a refresh layout inside the layout that holds coverView.
            val parent = view?.parent?.parent
            if(parent is View) {
                parent.findViewById<View>(R.id.coverView)?.visibility = View.VISIBLE
            }
        }else{
            view?.rootView?.findViewById<View>(R.id.coverView)?.visibility = View.VISIBLE
        }

    }


    /**
     * Order matters here. A url-less page closes and returns early, before analytics, injection
     * and hiding the cover, so the cover stays visible in that case. Otherwise it saves the url,
     * injects profile data, hides the cover, edits the page, and finally notifies the clickable
     * listener and the swipe layout.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        if(view != null && view.url == null){
            callclose?.onClose()
            return
        }

        if (startAnalytics && url != null) {
            analytics?.postAnalytics(url)
        }

        // Turns a null view into an immediate NullPointerException; a null view is not caught by
        // the closed-page check above.
        view!!
        val sp = view.context.getSharedPreferences("Save", Context.MODE_PRIVATE)

        //現在のurlを取る
        var temp = view.url.toString()
        if(temp.contains("http")) {
            sp.edit().putString("preUrl", URLDecoder.decode(view.url, "UTF-8")).apply()
        }

        // Entry pages on the app's own site get the saved name and mail filled in through
        // jQuery-style $() calls, so the page must provide $. The name is name1 + " " + name2.
        // getString returns its "" default when a key is missing, so with no name2 "Taro" becomes
        // "Taro " with a trailing space.
        if(url.toString().contains("entry_up") && lib.isOwnPage(view.url)){
            //前に入力された内容を持ってくる
            var entry = sp.getString("name1", "") ?: ""
            val name2 = sp.getString("name2", "")
            if (name2 != null) {
                entry += " " + name2
            }
            val mail = sp.getString("mail", "") ?: ""
            val list0 = sp.getString("", "")
            val list1 = sp.getString("", "")
            val list2 = sp.getString("", "")

            // jsString wraps each value as a JSON string literal, so quotes or backslashes in
            // saved text cannot end the script string early.
            view.evaluateJavascript("$(\"#name\").val(" + jsString(entry) + ");", null)
            view.evaluateJavascript("$(\"#mailaddress\").val(" + jsString(mail) + ");", null)
            view.evaluateJavascript("" + list0 + "\");", null)
            view.evaluateJavascript("" + list1 + "\");", null)
            view.evaluateJavascript("" + list2 + "\");", null)
        }else{
            // Profile injection runs only on the app's own pages and only after a member number
            // has been saved. The values are passed positionally to set_app_profile, so this order
            // of 17 arguments must match the page's function signature.
            var number = sp.getString("number","")
            if(number != "" && lib.isOwnPage(view.url)) {
                // With postalCode1 "123" and postalCode2 "4567" this gives "123-4567"; with
                // neither saved it gives "-".
                var zipcode =
                    sp.getString("postalCode1", "") + "-" + sp.getString("postalCode2", "")
                var pref = ""
                // pref holds a list index as text: "13" selects lib().pref[13]. Text that is not a
                // number throws NumberFormatException, and an index outside the list throws as
                // well.
                if(sp.getString("pref","") != ""){
                    pref = lib().pref[sp.getString("pref","")!!.toInt()]
                }
                val municipalities = sp.getString("municipalities","")
                var address = sp.getString("address", "")
                var address2 = sp.getString("address2", "")
                var name1 = sp.getString("name1", "")
                var name2 = sp.getString("name2", "")
                var nickname = sp.getString("nickname", "")
                var tel = sp.getString("", "")
                var mail = sp.getString("mail", "")
                var birthday = ""
                if(sp.getString("", "")!="") {
                    birthday = sp.getString("", "") +"-"+
                    sp.getString("", "") +"-"+
                    sp.getString("", "")
                }
                var age = ""
                // Year, month and day are joined with no separator, so "1990", "04" and "01" give
                // "19900401". It stays empty when no year is saved.
                if(sp.getString("year", "")!="")
                {
                    age = sp.getString("year", "") +""+
                        sp.getString("month", "") +""+
                        sp.getString("day", "")  +""
                }
                var easy = sp.getString("easy", "")
                var version = sp.getString("version", "")
                var OS = lib.os
                var webViewType = lib.getWebViewType(view)
                view.evaluateJavascript("set_app_profile(" + jsString(number) + "," +
                        jsString(zipcode) + " , " +
                        jsString(pref) + " , " +
                        jsString(municipalities) + " ,  " +
                        jsString(address) + " , " +
                        jsString(address2) + " , " +
                        jsString(name1) + ", " +
                        jsString(name2) + ", " +
                        jsString(nickname) + " , " +
                        jsString(tel) + " , " +
                        jsString(mail) + " ," +
                        jsString(birthday) + " ," +
                        jsString(age) + ", " +
                        jsString(easy) + "," +
                        jsString(version) + ", " +
                        jsString(OS) + ", " +
                        jsString(webViewType) + ");", null)
            }
        }

        // Mirrors the lookup in onPageStarted to hide the cover once the page is ready.
        if(openActivity){
            val parent = view.parent?.parent
            if(parent is View) {
                parent.findViewById<View>(R.id.coverView)?.visibility = View.GONE
            }
        }else{
            view.rootView?.findViewById<View>(R.id.coverView)?.visibility = View.GONE
        }

        // Asserts the url is non-null for the checks below; a null url throws here.
        url!!
        if (url.contains("")) {
            CoroutineScope(Dispatchers.Default).launch {
                hideLocalHeaders(view)
            }
        }
        if (url.contains("")) {
            CoroutineScope(Dispatchers.Default).launch {
                hideMainHeader(view)
            }
        }
        // For URLs under this category prefix, hideGlobalLinks runs on a background coroutine. The
        // scope is created ad hoc and is not tied to any lifecycle, so it is not cancelled when
        // the page changes.
        if(url.contains("https://news.ntv.co.jp/category/")){
            CoroutineScope(Dispatchers.Default).launch {
                hideGlobalLinks(view)
            }
        }

        //ヘッダーやハンバーガーメニューなどを隠す
        if (url.contains("")) {
            // Each snippet takes element [0] of its query. If the page lacks that element, only
            // that evaluateJavascript call fails with a script error, and the following calls
            // still run because each is sent separately.
            view.evaluateJavascript("var kesu = document.getElementsByClassName('header')[0].style.display='none';", null)

            view.evaluateJavascript("var kesu = document.getElementsByClassName('hamburger spblock')[0].style.cssText='display:none !important;'", null)

            view.evaluateJavascript("var kesu = document.getElementsByClassName('hamburger pcblock')[0].style.cssText='display:none !important;'", null)


            view.evaluateJavascript("var kesu = document.getElementsByTagName('main')[0].style.marginTop = '0';", null)

            view.evaluateJavascript("var kesu = document.getElementsByClassName('top_footer')[0].style.display='none';", null)
        }
        //投稿エリアを隠す
        if(url.contains(".nnn-post.jp/media/sp/page/media/index.php")||url.contains(".nnn-post.jp/media/sp/page/media/info.php")){
            // On the two media post pages, the page's own posting area is hidden.
            view.evaluateJavascript("document.getElementById('appPostArea').style.display = 'none';", null)
        }

        // In the activity-hosted WebView, the page's own header and bottom navigation are removed
        // because the app supplies its own.
        if(openActivity) {
            //ヘッダー削除
            view.evaluateJavascript("document.getElementById('main-head').style.display = 'none';", null)

            //ボトムナビ削除
            view.evaluateJavascript("document.getElementById('main-nav').style.display = 'none';", null)

            //チュートリアル
            val tutorial = sp.getString("tutorial", "")
            var number = sp.getString("number","")
            //以下のjsのため
            var nickname = sp.getString("nickname","")
            if(nickname != ""){nickname += ""}
            //以下のjsのため
            var path = sp.getString("pushUrl", "top").toString()

            // The local path shadows the path field. Points are awarded through top_add_point only
            // when this WebView's tab index equals the index Menu gives for the saved pushUrl,
            // which defaults to "top".
            if (tabnum == Menu.indexOf(path)) {
                //ポイントを付与する
                view.evaluateJavascript(
                    "" +
                            "top_add_point(" + jsString(number) + "," + jsString(nickname) + ")",
                    null
                )
            }
        }

        //viewportを設定
        var js = "var meta = document.head.children;" +
                "var metaLength = meta.length;" +
                "for (var i = 0;i < metaLength;i++) {" +
                    "var proper = meta[i].getAttribute('name');" +
                    "if (proper === 'viewport') {" +
                        "var viewport = meta[i];" +
                        "viewport.setAttribute('content','width=375, user-scalable=no, shrink-to-fit=yes');" +
                    "}" +
                "}"

        //画像はページに合わせる
        var viewURL = view.url.toString()
        //末尾の拡張子のみ取得
        var ext = viewURL.split(".").last()
        // Bare images use the device width and get the built-in zoom controls; every other page
        // has them switched off, so the setting does not carry over from an earlier image.
        if(ext=="png"||ext=="jpg"){
            //表示するときに画面幅に合わせる
            js = js.replace("width=375", "width=device-width")
            //拡大縮小の枠を表示
            view.settings.builtInZoomControls=true
        }else{
            //拡大縮小の枠を非表示
            view.settings.builtInZoomControls=false
        }

        //拡大縮小を無効化 & ユーザーの選択を無効化
        view.evaluateJavascript(js,null)
        // Turns off text selection across the whole document.
        view.evaluateJavascript("document.documentElement.style.userSelect='none';",null)

        call?.clickableCheck(url)
        //swipe
        val swipe = (view.parent as? CustomSwipeToRefresh)
        swipe?.uri = Uri.parse(url)

    }

    /**
     * Central link router for both shouldOverrideUrlLoading overloads. Returning true means the
     * link was handled here and the WebView must not load it; returning false lets the WebView
     * load it. Substring checks inside run come first, then the scheme switch, so a normal https
     * URL that merely contains one of those markers is caught by the substring check. A null view
     * always returns false.
     */
    private fun loading(view: WebView?, uri: Uri) :Boolean {

        Log.d("web firstWeb", firstWeb.toString())
        Log.d("",view?.url.toString())
        Log.d("web uri", uri.toString())
        Log.d("tabNum", tabnum.toString())
        var url = uri.toString()

        if (view != null) {
            val context = view.context ?: return false
            //広告を非表示
            if(uri.toString().contains("ad_none://")){
                context.getSharedPreferences("Save", Context.MODE_PRIVATE).edit()
                    .putBoolean("noneAdvertisement",true).apply()
                return true
            }
            // Only the exact "val=0" form hides the ad layout, and only if the context is a
            // FragmentActivity. Any other height is consumed with no effect.
            if(uri.toString().contains("ad_height://")){
                if(uri.toString().contains("ad_height://?val=0")){
                    val rootContent = (context as? FragmentActivity)?.findViewById<View?>(android.R.id.content)
                    rootContent?.findViewById<LinearLayout>(R.id.ad_web_layout)?.visibility = View.GONE
                }
                return true
            }

            // run is inline, so each return inside it leaves loading() itself.
            run {
                //プッシュ通知
                if (url.contains("notification_check://")) {
                    // The link is always consumed. A dialog appears only when notifications are
                    // off for this app.
                    val response = NotificationManagerCompat.from(context)
                    //通知が許可されているか確認
                    if (!response.areNotificationsEnabled()) {
                        //通知をさせるように促す
                        AlertDialog.Builder(view.context).setTitle("")
                            .setMessage("通知を許可してお知らせを受け取ろう！\n「通知設定」から通知を許可してください。")
                            .setPositiveButton("通知設定") { dialog, which ->
                                val intent = Intent()
                                // Both the older app_package/app_uid extras and the
                                // Settings.EXTRA_APP_PACKAGE key are set, so the same intent
                                // reaches this app's notification page across platform versions.
                                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                intent.putExtra("app_package", context.packageName)
                                intent.putExtra("app_uid", context.applicationInfo.uid)
                                intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                                view.context.startActivity(intent)
                            }
                            .setNegativeButton("") { dialog, which ->

                            }
                            .show()
                    }

                    return true
                }
                if (url.contains("easy_weather://")) {
                    //保存された天気の地域を取得
                    val sp = context.getSharedPreferences("Save", Context.MODE_PRIVATE)
                    // The saved region code defaults to "default" and is URL-encoded into the
                    // weather page query.
                    val weatherKind =
                        sp.getString("weather", "default")
                    val i = Intent(view.context, WebActivity::class.java)
                    i.data =
                        Uri.parse("https://www.app-host.example/view/weather/index.html?code=" + URLEncoder.encode(
                            weatherKind,
                            "UTF-8"
                        ))
                    i.action = Intent.ACTION_VIEW
                    view.context.startActivity(i)

                    return true
                }
                //値を保存（アプリのページからのみ）
                if (url.contains("set://")) {
                    // Only the app's own pages may write preferences; from other pages the link is
                    // consumed silently.
                    if (!lib.isOwnPage(view.url)) return true
                    val ev = url.split("?").last()
                    var list2 = ev.split(",")
                    for (key in list2) {
                        var result2 = key.split(":")
                        // A new editor is opened and applied for each pair, so pairs written
                        // before a failing pair stay saved.
                        val editor = context.getSharedPreferences("Save", Context.MODE_PRIVATE).edit()
                        editor.putString(result2[0], URLDecoder.decode(result2[1], "UTF-8"))
                        editor.apply()
                    }
                    //トピック登録
                    if (view.url.toString().contains("app-host.example/notification/")) {
                        if (url.contains("remove_set://")) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(
                                context.getString(R.string.topic_all)
                            )
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(
                                context.getString(R.string.topic_android)
                            )
                        } else {
                            FirebaseMessaging.getInstance()
                                .subscribeToTopic(context.getString(R.string.topic_all))
                            FirebaseMessaging.getInstance()
                                .subscribeToTopic(context.getString(R.string.topic_android))
                        }
                    }

                    return true
                }

                // Reload
                if (url.contains("reload://")) {
                    view.reload()
                    return true
                }
                //Steps
                if (url.contains("start_step://")) {
                    var per = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                    // Sign-in is routed to the host activity chosen from the current url and
                    // openActivity.
                    signinGoogle(context, view)
                    return true
                }

                if (url.contains("check_step://")) {
                    // Expects "?from=...&to=...". Each value is URL-decoded and every '-', '/',
                    // space and ':' becomes a comma, so "YYYY-MM-DD hh:mm:ss" turns into the six
                    // comma-separated fields getFitness needs. A missing from or to throws on the
                    // !! below.
                    val list = url.split("?")
                    val dates = list.last().split("&")
                    val date = mutableMapOf<String, String>()
                    for(d in dates){
                        val temp = d.split("=")
                        date[temp.first()] = URLDecoder.decode(temp.last())
                            .replace("-", ",")
                            .replace("/", ",")
                            .replace(" ", ",")
                            .replace(":", ",")
                    }
                    Log.d("url", view.url.toString())
                    Log.d("url", context.getString(R.string.url_mypage))
                    getFitness(date["from"]!!, date["to"]!!, context, view)
                    return true
                }



                // Needs the context to be an Activity, since it uses startActivityForResult with
                // request code 3; any other context throws ClassCastException.
                if (url.contains("user_setting")) {
                    val i = Intent(view.context, WebActivity::class.java)
                    i.data = Uri.parse("https://www.app-host.example/view/user_setting/")
                    (view.context as Activity).startActivityForResult(i, 3)

                    return true
                }
                // The whole link is passed on as intent data, so the QR screens read their
                // parameters from it.
                if (uri.toString().contains("show_qr://")) {
                    val i = Intent(view.context, ShowQrActivity::class.java)
                    i.data = uri
                    view.context.startActivity(i)
                    return true
                }
                if (uri.toString().contains("read_qr://")) {
                    val i = Intent(view.context, ReadQrActivity::class.java)
                    i.data = uri
                    view.context.startActivity(i)
                    return true
                }
                if (uri.toString().contains("get_app_")) {
                    // Saved profile data is only returned to the app's own pages.
                    if (!lib.isOwnPage(view.url)) return true
                    var list = uri.toString().split("get_app_")
                    var app_get_word = list.last()
                    var ans = ""

                    val sp = view.context.getSharedPreferences("Save", Context.MODE_PRIVATE)

                    when (app_get_word) {
                        "version://" -> {
                            ans = sp.getString("version", "")!!
                        }
                        "code://" -> {
                            ans = sp.getString("number", "")!!
                        }
                        "name://" -> {
                            ans = sp.getString("name1", "").toString()
                            ans += " "
                            ans += sp.getString("name2", "")
                        }
                        "birthday://" -> {
                            ans = sp.getString("year", "").toString()
                            ans += ""
                            ans += sp.getString("month", "")
                            ans += ""
                            ans += sp.getString("day", "")
                            ans += ""
                            // The birthday is blanked unless a year is saved, so a month or day
                            // alone is never returned.
                            if (sp.getString("year", "") == "") {
                                ans = ""
                            }
                        }
                        "postalCode://" -> {
                            ans = sp.getString("postalCode1", "").toString()
                            ans += "-"
                            ans += sp.getString("postalCode2", "")
                        }
                        "address://" -> {
                            val pref = sp.getString("pref", "-1")
                            ans = ""
                            // pref defaults to "-1", and only indices above 0 add a prefecture.
                            // Every non-empty part is followed by a space, so the result ends with
                            // a trailing space, for example "<pref> <city> ".
                            if (pref!!.toInt() > 0) {
                                ans = lib().pref[pref.toInt()]
                                ans += " "
                            }
                            val municipalities = sp.getString("municipalities", "")
                            if (municipalities != "") {
                                ans += municipalities
                                ans += " "
                            }
                            val address1 = sp.getString("address1", "")
                            if (address1 != "") {
                                ans += address1
                                ans += " "
                            }
                            val address2 = sp.getString("address2", "")
                            if (address2 != "") {
                                ans += address2
                                ans += " "
                            }
                        }
                        "tel://" -> {
                            // Gives "tel1-tel2-tel3", or "--" when nothing is saved.
                            ans = sp.getString("tel1", "").toString()
                            ans += "-"
                            ans += sp.getString("tel2", "")
                            ans += "-"
                            ans += sp.getString("tel3", "")
                        }
                        "mailaddress://" -> {
                            ans = sp.getString("mail", "")!!
                        }
                    }
                    val app_get_profile = app_get_word.split(":").first()
                    view.evaluateJavascript("set_app_" + app_get_profile + "(" + jsString(ans) + ");", null)

                    return true
                }
            }


            // Reached only when none of the substring markers above matched.
            when (uri.scheme) {
                "intent" -> {
                    // intent: links are not resolved; the bundled error page is shown instead.
                    view.loadUrl("file:///android_asset/error/index.html")
                    return true
                }


                "ybc-share" -> {
                    // The share request runs in the background; the result is handled in
                    // ShareAsyncTask.onPostExecute.
                    ShareAsyncTask(context).execute()
                    return true
                }




                "mailto" -> {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Checks that some app can handle mailto before starting it, so a device with
                    // no mail app gets a dialog instead of ActivityNotFoundException.
                    val resolveInfoList = context.packageManager.queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )
                    if (resolveInfoList.isNotEmpty()) {
                        context.startActivity(intent)
                    } else {
                        // アラートダイアログで送信可能なアプリがないことを表示
                        val alertBuilder = AlertDialog.Builder(view.context)
                        alertBuilder.setMessage("メールを送信可能なアプリがありません。\n送信可能なアプリをご準備の上、再度お試しください。")
                        alertBuilder.setPositiveButton(android.R.string.ok) { _, _ -> }
                        alertBuilder.setCancelable(false)
                        alertBuilder.show()
                    }
                    return true
                }
                    "close" -> {
                        callclose?.onClose()
                        return true
                    }
                "screen" -> {
                    // "screen:<tab>" switches the host to that tab. A link without a host is
                    // consumed with no effect.
                    uri.host?.let {
                        callback?.onTabChanged(it)
                    }
                    return true
                }
                "browser" -> {
                    // Removes every "browser:" prefix occurrence and opens the remaining URL in an
                    // external app.
                    val uri = Uri.parse(uri.toString().replace("browser:",""))
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                    return true
                }
                "check_step" -> {
                    // Unlike the substring branch, the values are not URL-decoded here and '-' is
                    // kept. The step request goes to MyPageActivity on the my-page URL and to
                    // WebActivity otherwise; any other context type throws ClassCastException.
                    val list = url.split("?")
                    val dates = list.last().split("&")
                    val date = mutableMapOf<String, String>()
                    for(d in dates){
                        val temp = d.split("=")
                        date[temp.first()] = temp.last()
                            .replace("/", ",")
                            .replace(" ", ",")
                            .replace(":", ",")
                    }
                    if(view.url.toString().contains(context.getString(R.string.url_mypage))){
                        (view.context as MyPageActivity).getFitness(date["from"]!!, date["to"]!!)
                    }else{
                        (view.context as WebActivity).getFitness(date["from"]!!, date["to"]!!)
                    }

                    return true
                }
                "start_step" -> {
                    var per = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                   // Without the activity-recognition permission, it asks for it with request code
                   // 300 and does not sign in in this call. With the permission, sign-in starts on
                   // a context that must be a WebActivity.
                   if(ContextCompat.checkSelfPermission(
                           view.context,
                           Manifest.permission.ACTIVITY_RECOGNITION
                       ) != PackageManager.PERMISSION_GRANTED){
                       ActivityCompat.requestPermissions(view.context as Activity, per, PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION)
                   }else{
                       (view.context as WebActivity).signinGoogle()
                   }
                    return true
                }
                "tel" -> {
                    // ACTION_DIAL only pre-fills the dialer; no call is placed without the user.
                    context.startActivity(Intent(Intent.ACTION_DIAL, uri))
                    return true
                }


                "http","https" -> {
                    // Menu.all()[tabnum] must exist for any tabnum of 0 or more, otherwise an
                    // IndexOutOfBounds exception is thrown.
                    if(tabnum >= 0) {
                        //現在のページがタブの初期ページと同じなら処理しない
                        if (view.url.toString()
                                .split(*charArrayOf()).first() == Menu.all()[tabnum].url
                        ) {
                            return false
                        }
                    }

                    if (uri.toString().split(*charArrayOf()).first() == context.getString(R.string.url_location)) {
                        val query = uri.getQueryParameter("")
                        if (query != null) {
                            if(query == "naniha"){
                                val calendar = Calendar.getInstance()
                                // The date is taken four hours back, so at 02:00 the previous
                                // day's page is used, and the day rolls over at 04:00.
                                // SimpleDateFormat uses the device's default time zone.
                                calendar.add(Calendar.HOUR, -4)
                                val date = calendar.time
                                val sdf = SimpleDateFormat("yyyy-MM-dd")
                                val dat = sdf.format(date)
                                val queryDate = Uri.parse("https://www.app-host.example/view/naniha/" + dat + ".html")
                                if(firstWeb){
                                    val i = Intent(view.context, WebActivity::class.java)
                                    i.data = queryDate
                                    view.context.startActivity(i)
                                }else{
                                    view.loadUrl(queryDate.toString())
                                }
                            }else if(query.contains("")){
                                val calendar = Calendar.getInstance()
                                calendar.add(Calendar.HOUR, -4)
                                val date = calendar.time
                                val sdf = SimpleDateFormat("yyyy-MM-dd")
                                val dat = sdf.format(date)
                                val queryDate = Uri.parse("https://www.app-host.example/view/" + query.split("").last() + "/" + dat + ".html")
                                if(firstWeb){
                                    val i = Intent(view.context, WebActivity::class.java)
                                    i.data = queryDate
                                    view.context.startActivity(i)
                                }else{
                                    view.loadUrl(queryDate.toString())
                                }
                            }else{
                                try{
                                    val sharedKey = ""
                                    val iv = ""
                                    val keyBytes = sharedKey.toByteArray(charset("UTF-8"))
                                    val skeySpec = SecretKeySpec(keyBytes, "AES")
                                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                                    val ivBytes = iv.toByteArray(charset("UTF-8"))
                                    val ivSpec = IvParameterSpec(ivBytes)
                                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)

                                    val decodedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        Base64.getDecoder().decode(query)
                                    } else {
                                        android.util.Base64.decode(query, android.util.Base64.DEFAULT)
                                    }
                                    val decryptedTextBytes = cipher.doFinal(decodedText)

                                    //末尾のnullバイトを取り除く
                                    var trailingNullBytes = 0
                                    for (i in decryptedTextBytes.indices.reversed()) {
                                        if (decryptedTextBytes[i] == 0x00.toByte()) trailingNullBytes++
                                        else break
                                    }
                                    val decryptedBytes = ByteArray(decryptedTextBytes.size - trailingNullBytes)
                                    System.arraycopy(decryptedTextBytes, 0, decryptedBytes, 0, decryptedTextBytes.size - trailingNullBytes)
                                    val decryptedString = String(decryptedBytes, Charsets.UTF_8)

                                    if(firstWeb){
                                        val i = Intent(view.context, WebActivity::class.java)
                                        i.data = Uri.parse(decryptedString + ".html")
                                        view.context.startActivity(i)
                                    }else{
                                        view.loadUrl(decryptedString + ".html")
                                    }
                                }catch(e:Exception){
                                    if(firstWeb){
                                        val i = Intent(view.context, WebActivity::class.java)
                                        i.data = Uri.parse("")
                                        view.context.startActivity(i)
                                    }else{
                                        view.loadUrl("")
                                    }
                                }
                            }
                        }else{
                            // A location link with no query shows the bundled error page, in a new
                            // activity or in place depending on firstWeb.
                            if(firstWeb){
                                val i = Intent(view.context, WebActivity::class.java)
                                i.data = Uri.parse("file:///android_asset/error/index.html")
                                view.context.startActivity(i)
                            }else{
                                view.loadUrl("file:///android_asset/error/index.html")
                            }
                        }

                        // Location links are always consumed, whichever page was opened.
                        return true
                    }

                    if (uri.toString() != "" && uri.toString() != "") {
                        // Links containing these social site names open in an external app. The
                        // "#name" forms fall through and are handled like ordinary links below.
                        if( uri.toString().contains("twitter") ||
                            uri.toString().contains("facebook") ||
                            uri.toString().contains("line.me")  ||
                            uri.toString().contains("instagram")
                        ) {
                            if(uri.toString().contains("#twitter") ||
                                uri.toString().contains("#facebook") ||
                                uri.toString().contains("#line.me")  ||
                                uri.toString().contains("#instagram")
                            ) {
                            }
                            else{
                                val uri = Uri.parse(uri.toString())
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                // evaluateJavascript hands back a JSON-encoded string, so an empty
                                // page body arrives as the two characters "". A blank page left
                                // behind after handing off is backed out of, or closed when there
                                // is no history.
                                view.evaluateJavascript("document.body.innerText") { x ->
                                    //空のページが残ったら戻るか閉じる
                                    if(x == "\"\""){
                                        if(view.canGoBack()) {
                                            view.goBack()
                                        }
                                        else{
                                            callclose?.onClose()
                                        }
                                    }
                                }
                                return true
                            }
                        }

                        if(uri.toString().contains("get_app_")){
                            var list = uri.toString().split("get_app_")
                            var app_get_word = list.last()
                            var ans = ""

                            val sp = view.context.getSharedPreferences("Save", Context.MODE_PRIVATE)

                            when(app_get_word){
                                "version://" -> {
                                    ans = sp.getString("version","")!!
                                }
                                "code://" -> {
                                    ans = sp.getString("number","")!!
                                }
                                "name://" -> {
                                    ans = sp.getString("name1","").toString()
                                    ans += " "
                                    ans += sp.getString("name2","")
                                }
                                "birthday://" -> {
                                    ans = sp.getString("year","").toString()
                                    ans += ""
                                    ans += sp.getString("month","")
                                    ans += ""
                                    ans += sp.getString("day","")
                                    ans += ""
                                    if(sp.getString("year","") == ""){
                                        ans = ""
                                    }
                                }
                                "postalCode://" -> {
                                    ans = sp.getString("postalCode1","").toString()
                                    ans += "-"
                                    ans += sp.getString("postalCode2","")
                                }
                                "address://" -> {
                                    val pref = sp.getString("pref","-1")
                                    ans = ""
                                    if(pref!!.toInt() > 0){
                                        ans = lib().pref[pref.toInt()]
                                        ans += " "
                                    }
                                    val municipalities = sp.getString("municipalities","")
                                    if(municipalities != ""){
                                        ans += municipalities
                                        ans += " "
                                    }
                                    val address1 = sp.getString("address1","")
                                    if(address1 != ""){
                                        ans += address1
                                        ans += " "
                                    }
                                    val address2 = sp.getString("address2","")
                                    if(address2 != ""){
                                        ans += address2
                                        ans += " "
                                    }
                                }
                                "tel://" -> {
                                    ans = sp.getString("tel1","").toString()
                                    ans += "-"
                                    ans += sp.getString("tel2","")
                                    ans += "-"
                                    ans += sp.getString("tel3","")
                                }
                                "mailaddress://" -> {
                                    ans = sp.getString("mail","")!!
                                }
                            }
                            val app_get_profile = app_get_word.split(":").first()
                            view.evaluateJavascript("set_app_" + app_get_profile + "(" + jsString(ans) + ");",null)

                            return true
                        }


                        // In the activity-hosted WebView, every remaining web link opens in a new
                        // WebActivity rather than in place.
                        if (openActivity) {
                            val i = Intent(view.context, WebActivity::class.java)
                            i.data = uri
                            view.context.startActivity(i)
                            return true
                        }else{
                            if(uri.toString().contains("")||uri.toString().contains("")){
                            }else{
                                return false
                            }
                            if(!openActivity){
                                return false
                            }
                            if(uri.toString().contains("index")) {
                                val i = Intent(view.context, WebActivity::class.java)
                                i.data = uri
                                view.context.startActivity(i)
                                return true
                            }
                            return false
                        }
                    }
                    callback?.onTabChanged("top")
                    return true
                }
                else -> {
                    // Other schemes open in an installed app when one resolves; otherwise they are
                    // ignored. There is no return here, so the method still ends with false below.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    }
                }
            }
        }

        return false
    }


    /**
     * Builds a quoted JS string literal from any value. A null value becomes the text "null", so
     * the page receives "null" rather than JS null.
     */
    private fun jsString(value: Any?): String = JSONObject.quote(value.toString())

    /**
     * Older-API overload; both overloads route through loading().
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var uri = Uri.parse(url)
        return loading(view,uri)
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        // A null request throws here instead of falling back to default loading.
        var uri = request!!.url
        return loading(view,uri)
    }

    /**
     * An inner class so onPostExecute can set the outer path field. The member number is read from
     * prefs once, when the task is constructed.
     */
    inner class ShareAsyncTask(context: Context): AsyncTask<Void, Int, Void>(){
        private var mContext = context
        private var jsonResult: JSONObject? = null
        val sp = mContext.getSharedPreferences("Save", Context.MODE_PRIVATE)
        private val number = sp.getString("number","")

        /**
         * POSTs app_number to the share endpoint and parses the body as JSON. A timeout of 0 means
         * the connection and read wait without limit. With no saved number, nothing is sent and
         * jsonResult stays null.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            //番号が未発行なら処理しない
            if(number!="") {
                //接続先
                val url = URL(mContext.getString(R.string.url_share))
                val buf = StringBuffer("")
                var con: HttpURLConnection? = null
                var out: PrintStream? = null
                var stream: InputStream? = null
                var reader: BufferedReader? = null

                try {
                    //接続先にHttp通信
                    con = url.openConnection() as HttpURLConnection
                    con.connectTimeout = 0
                    con.readTimeout = 0
                    con.requestMethod = "POST"
                    con.useCaches = false
                    con.doOutput = true
                    con.doInput = true
                    out = PrintStream(con.outputStream, true, "UTF-8")
                    out.print("app_number=" + number)
                    out.close()

                    //HTTPレスポンスコード
                    val status: Int = con.responseCode
                    // For any status other than 200 the buffer stays empty, JSONObject("") throws
                    // JSONException, the exception is logged and jsonResult stays null, so
                    // onPostExecute does nothing.
                    if (status == HttpURLConnection.HTTP_OK) {
                        //通信に成功した
                        stream = con.inputStream
                        reader = BufferedReader(InputStreamReader(stream, "UTF-8"))

                        // BufferedReaderからデータを読み込む
                        while (true) {
                            val oneLine = reader.readLine() ?: break
                            buf.append(oneLine)
                        }
                    }
                    jsonResult = JSONObject(buf.toString())
                } catch (e: IOException) {
                    e.message?.let { Log.d("HTTP", it) }
                } catch (e: JSONException) {
                    e.message?.let { Log.d("HTTP", it) }
                } finally {
                    // Reader and stream are closed separately and each close failure is swallowed,
                    // so the connection is still released by disconnect().
                    if (reader != null) {
                        try {
                            reader.close()
                        } catch (e: IOException) {
                            e.message?.let { Log.d("HTTP", it) }
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close()
                        } catch (e: IOException) {
                        }
                    }
                    con?.disconnect()
                }
            }
            return null
        }

        /**
         * Runs on the main thread. A null result ends silently. Code "0" shares an image, and any
         * other code shows the server's reason in a dialog.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if(jsonResult == null){
                return
            }
            if("${jsonResult?.get("code")}" == "0"){
                val img = "${jsonResult?.get("image")}"
                val byteImg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Skips a data-URL header by decoding only the text after the first comma:
                    // "data:image/png;base64,AAAA" decodes "AAAA". With no comma, indexOf is -1
                    // and the whole string is decoded.
                    Base64.getDecoder().decode(img.substring(img.indexOf(",") + 1))
                } else {
                    android.util.Base64.decode(img.substring(img.indexOf(",") + 1), android.util.Base64.DEFAULT)
                }
                val bmp = BitmapFactory.decodeByteArray(byteImg, 0, byteImg.size)
                val bytes = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                // The bitmap is saved to the shared image collection, and the returned content URI
                // string is kept in path for showShareImage.
                path = MediaStore.Images.Media.insertImage(
                    mContext.contentResolver, bmp, "title", null)
                Log.d("path",path)

                showShareImage(mContext, "${jsonResult?.get("text")}")
            }else{
                val builder = AlertDialog.Builder(mContext)
                builder.setMessage("${jsonResult?.get("reason")}").setPositiveButton("", null).show()
            }
        }
    }

    /**
     * Opens a chooser to share the text together with the image at path, so it must run after path
     * has been set by ShareAsyncTask.
     */
    fun showShareImage(context: Context, text: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // 共有テキストの設定
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // 共有画像のuriを設定
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        intent.type = "image/png"
        context.startActivity(Intent.createChooser(intent, "title"))
    }
    /**
     * Only writes a log line; no image is removed.
     */
    fun clearShareImage() {
        Log.d("clearShareImage", "共有画像の削除")
    }

    /**
     * Picks the activity to sign in from: MyPageActivity on the my-page URL, otherwise
     * MainActivity when openActivity is set, else WebActivity. A context of another type throws
     * ClassCastException.
     */
    fun signinGoogle(context: Context, view: WebView?){
        signin = true
        view!!
        val tempUrl = view.url.toString()
        if(tempUrl.contains(context.getString(R.string.url_mypage))){
            val ac: MyPageActivity = view.context as MyPageActivity
            ac.signinGoogle()
            return
        }

        if (openActivity) {
            val ac: MainActivity = view.context as MainActivity
            ac.signinGoogle()
        } else {
            val ac: WebActivity = view.context as WebActivity
            ac.signinGoogle()
        }
    }
    private lateinit var mSignInClient: GoogleSignInClient

    /**
     * Takes from and to as "year,month,day,hour,minute,second" and ends by calling the page's
     * setSteps with a step total. It returns without calling setSteps when there is no granted
     * sign-in or when either string lacks exactly six fields. A non-numeric field throws
     * NumberFormatException.
     */
    fun getFitness(from: String, to: String, context: Context, view: WebView?){
        view!!

        // The same activity choice as signinGoogle; that activity is the one the fitness calls are
        // bound to.
        val activity: Activity = if(view.url.toString().contains(context.getString(R.string.url_mypage))){
            view.context as MyPageActivity
        }else if (openActivity) {
            view.context as MainActivity
        } else {
            view.context as WebActivity
        }
        if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(activity))) {
            return
        }

        var fitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .build()
        val account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
        val start = from.split(",")
        val end = to.split(",")
        if (start.size != 6 || end.size != 6) {
            return
        }
        val calStart = Calendar.getInstance()
        // Calendar months start at 0, so month "01" becomes 0. set() leaves MILLISECOND unchanged,
        // so both times keep the current millisecond count from getInstance.
        calStart.set(start[0].toInt(), start[1].toInt() - 1, start[2].toInt(), start[3].toInt(), start[4].toInt(), start[5].toInt())
        val startTime = calStart.timeInMillis
        val calEnd = Calendar.getInstance()
        calEnd.set(end[0].toInt(), end[1].toInt() - 1, end[2].toInt(), end[3].toInt(), end[4].toInt(), end[5].toInt())
        val endTime = calEnd.timeInMillis

        Log.d("getFitness", startTime.toString())
        Log.d("getFitness", endTime.toString())
        Log.d("getFitness", Date().toString())
        val request = DataReadRequest.Builder()
            .aggregate(DataType.AGGREGATE_STEP_COUNT_DELTA)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .bucketByTime(1, TimeUnit.DAYS)
            .build()

        // Runs on a worker thread because Tasks.await blocks and must not be called on the main
        // thread. The page call is posted back with runOnUiThread.
        Thread {
            val readReq = DataReadRequest.Builder()
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .read(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .build()
            var readRes = Fitness.getHistoryClient(activity, account)
                .readData(request)
            // The listener adds up FIELD_STEPS over every data point in each daily bucket of the
            // requested range.
            readRes.addOnSuccessListener { response ->
                //レスポンスから歩数を取り出す
                var stepCount : Int = 0
                for(bucket in response.buckets){
                    Log.d("bucket", bucket.toString())
                    for(set in bucket.dataSets){
                        Log.d("set", "${set.dataPoints.firstOrNull()?.getValue(Field.FIELD_STEPS)}")
                        for(data in set.dataPoints){
                            Log.d("data", "${data.getValue(Field.FIELD_STEPS)}")
                            data.getValue(Field.FIELD_STEPS).let {
                                stepCount += it.asInt()
                                Log.d("stepCount", "$stepCount")
                            }
                        }
                    }
                }
            }

            val response = Fitness.getHistoryClient(activity, account)
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            Log.d("response", response.toString())

            // An ExecutionException from the daily-total read ends the thread silently, and the
            // page never receives setSteps.
            val dataSet = try { Tasks.await(response) } catch (e: ExecutionException) { return@Thread }

            // The value sent to the page is today's daily total from readDailyTotal, taken from
            // the first data point, or "0" when there are none.
            val total: String = if (!dataSet.dataPoints.isNullOrEmpty()) {
                dataSet.dataPoints[0].getValue(Field.FIELD_STEPS).toString()
            } else {
                "0"
            }
            activity.runOnUiThread {
                view.evaluateJavascript("setSteps(" + total + ")", null)
            }

        }.start()

    }
    companion object {
        /**
         * 300 is the request code that the start_step scheme passes to requestPermissions for
         * activity recognition.
         */
        private const val PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION = 300
        private const val RC_SIGN_IN = 400
    }
}
