/*
 * Handles a WebView's browser-chrome events: fullscreen video, windows opened by the page,
 * JavaScript dialogs, geolocation prompts and file uploads. For fullscreen video, the player view
 * is placed in mViewContainer and the host is told through the fullscreen and back-key listeners.
 * The page's scroll offset is saved on entry and restored on exit. Links in a new window are
 * routed by scheme in onCreateWindow: custom schemes switch tabs or start Google sign-in, and
 * get_app_ URLs return stored user details to the page through JavaScript. Other links go to
 * WebActivity, the browser or a matching app. mViewContainer and mWebView must be set before
 * fullscreen starts, and the permission and upload paths cast mContext to WebActivity.
 */
package jp.selvonex.ybc_app.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import jp.selvonex.ybc_app.Menu
import jp.selvonex.ybc_app.WebActivity

import org.json.JSONObject

class AppWebChromeClient(val mContext: Context) : WebChromeClient() {

    private var fullScreenStart: OnFullScreenStartListener? = null
    private var fullScreenEnd: OnFullScreenEndListener? = null
    /**
     * Holds the JSON text that evaluateJavascript returns for window.pageYOffset, such as "350",
     * which is later spliced into a scrollTo call.
     */
    var screenTop = ""
    var isFullscreen = false
    /**
     * These lateinit views must be assigned by the host before onShowCustomView or
     * onHideCustomView runs; reading an unset one throws UninitializedPropertyAccessException.
     */
    lateinit var mViewContainer: FrameLayout
    lateinit var mCustomView: View
    lateinit var mWebView: WebView
    lateinit var mCallback: CustomViewCallback

    private var mUploadMessage: ValueCallback<Uri>? = null
    private var mFilePathCallback : ValueCallback<Array<Uri>>? = null

    private var callBackKey: OnBackKeyListener? = null
    private var callback: OnTabChangedListener? = null
    private val FILECHOOSER_RESULTCODE = 1

    companion object {
        /**
         * Request code passed with the ACTIVITY_RECOGNITION permission request raised by the
         * startWalk scheme.
         */
        private const val PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION = 300
    }

    interface OnFullScreenStartListener {
        fun fullScreenStart()
    }

    interface OnFullScreenEndListener {
        fun fullScreenEnd()
    }

    interface OnBackKeyListener {
        fun onBackKey(call: CustomViewCallback?)
    }

    interface OnTabChangedListener {
        fun onTabChanged(tab: String)
    }

    fun setOnBackKey(callback: OnBackKeyListener) {
        this.callBackKey = callback
    }

    fun setOnTabChangedListener(callback: OnTabChangedListener) {
        this.callback = callback
    }

    fun setOnFullScreenStartListener(callback: OnFullScreenStartListener) {
        this.fullScreenStart = callback
    }

    fun setOnFullScreenEndListener(callback: OnFullScreenEndListener) {
        this.fullScreenEnd = callback
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback) {
        mCallback = callback
        // mCallback is stored even when no view arrives; with a null view, nothing else changes.
        if (view == null) return
        mCustomView = view
        isFullscreen = true
        mViewContainer.visibility = View.VISIBLE
        mViewContainer.setBackgroundColor(Color.BLACK)
        mViewContainer.bringToFront()

        // The offset is read asynchronously, so screenTop is filled in only once the script result
        // returns, after the view has been added.
        mWebView.evaluateJavascript("window.pageYOffset") { s -> screenTop = s }
        mViewContainer.addView(mCustomView)

        if (fullScreenStart != null)
            fullScreenStart!!.fullScreenStart()

        // The back-key listener receives the CustomViewCallback that WebView supplied for this
        // fullscreen session.
        val call = callBackKey
        if (call != null)
            call.onBackKey(mCallback)
    }

    override fun onHideCustomView() {
        super.onHideCustomView()
        mViewContainer.removeView(mCustomView)
        mViewContainer.visibility = View.GONE
        isFullscreen = false

        if (fullScreenEnd != null)
            fullScreenEnd!!.fullScreenEnd()

        // 全画面表示前のスクロール位置に戻す
        mWebView.evaluateJavascript("scrollTo(0,$screenTop)", null)
    }

    // 動画のポスターとして空のビットマップを返す
    override fun getDefaultVideoPoster(): Bitmap? {
        // A 100 by 100 ARGB_8888 bitmap starts with every pixel transparent; if creating it
        // throws, the platform's default poster is used.
        val bitmap: Bitmap?
        try {
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            return super.getDefaultVideoPoster()
        }
        return bitmap
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Target=_blankへの挙動をコントロールするためViewを生成する
        if (view == null) return true
        val context = view.context ?: return true
        // The opener's URL is captured now, so the get_app_ check can fall back to it while the
        // new window has no URL of its own.
        val openerUrl = view.url
        val newWebView = WebView(context)
        view.addView(newWebView)
        // The new WebView is attached inside the opener and handed back through the transport
        // message, so WebView loads the new window's target into it; every navigation there then
        // passes through loading below.
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        newWebView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return loading(view, Uri.parse(url))
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: WebResourceRequest): Boolean {
                return loading(view, url.url)
            }

            // Returns true when the URL is handled outside the new WebView, and false to let that
            // WebView load it itself.
            private fun loading(view: WebView?, url: Uri): Boolean {
                val newContext:Context
                if (view?.context == null) {
                    return false
                } else {
                    newContext = view.context
                }
                // Uri.parse keeps the scheme's case, so both spellings of startWalk are listed.
                when (url.scheme) {
                    "startWalk", "startwalk" -> {
                        // googleSign始まる
                        val permissions = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                        // Without ACTIVITY_RECOGNITION, this call only requests the permission;
                        // Google sign-in starts here only once the permission is already granted.
                        if (ContextCompat.checkSelfPermission(
                                mContext,
                                Manifest.permission.ACTIVITY_RECOGNITION
                            ) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                mContext as Activity,
                                permissions,
                                PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION
                            )

                        }else{
                            (mContext as WebActivity).signinGoogle()
                        }
                        return true
                    }
                    "screen" -> {
                        // タブを切り替える
                        val host = url.host ?: return true
                        if (callback != null)
                            callback!!.onTabChanged(host)

                        return true
                    }
                    "tel" -> {
                        // 電話のアプリに切り替える
                        val intent = Intent(Intent.ACTION_DIAL, url)
                        newContext.startActivity(intent)
                        return true
                    }
                    "http", "https" -> {
                        if(url.toString().contains("get_app_")){
                            // 保存済みのユーザー情報をアプリのページ（まだ表示がなければ開いたページ）にだけ渡す
                            if (!lib.isOwnPage(view.url ?: openerUrl)) return true
                            val preferences = view.context.getSharedPreferences("Save", Context.MODE_PRIVATE)
                            // Only the text after the last get_app_ occurrence is used as the key.
                            val host = url.toString().split("get_app_").last()
                            var data = ""
                            var check: String?
                            when(host){
                                "code://" -> data = preferences.getString("number", "")!!
                                "name://" -> data = "${preferences.getString("name1", "")} ${preferences.getString("name2", "")}"
                                "tel://" -> data = "${preferences.getString("tel1", "")}-${preferences.getString("tel2", "")}-${preferences.getString("tel3", "")}"
                                "mailaddress://" -> data = preferences.getString("mail", "")!!
                                "version://" -> data = preferences.getString("version", "")!!
                                "postalCode://" -> data = "${preferences.getString("postalCode1", "")}-${preferences.getString("postalCode2", "")}"
                                "address://" -> {
                                    // pref defaults to "-1", so the prefecture from lib().pref is
                                    // added only for a stored index above 0; parseInt throws on a
                                    // non-numeric value. Each part present is followed by a space.
                                    check = preferences.getString("pref", "-1")!!
                                    if(Integer.parseInt(check) > 0)
                                        data = "${lib().pref[Integer.parseInt(check)]} "
                                    check = preferences.getString("municipalities", "")
                                    if(check != "") data += "$check "
                                    check = preferences.getString("address1", "")
                                    if(check != "") data += "$check "
                                    check = preferences.getString("address2", "")
                                    if(check != "") data += "$check "
                                }
                                "birthday://" -> {
                                    // A year of 1990, month 4 and day 1 gives 1990年4月1日; an empty
                                    // year makes the whole value empty.
                                    check = preferences.getString("year", "")
                                    data = "${check}年${preferences.getString("month","")}月${preferences.getString("day","")}日"
                                    if(check == "") data = ""
                                }
                            }
                            // An unrecognised key leaves data empty but still calls set_app_ with
                            // the key's text before the first colon.
                            check = host.split(":").first()
                            // JSONObject.quote escapes the value into a quoted JavaScript string
                            // literal.
                            view.evaluateJavascript("set_app_${check}(${JSONObject.quote(data)});", null)

                            return true
                        }

                        // Only the text after the last colon is compared, which drops the scheme,
                        // so a menu URL matches over either http or https and loads inside this
                        // window.
                        for (menu in Menu.all()) {
                            if (url.toString().split(":").last() == (menu.url.split(":").last())) {
                                return false
                            }
                        }
                        // URLs containing either of two fixed host strings open in a new
                        // WebActivity, with the URL as its intent data.
                        if(url.toString().contains("partner-site.example") || url.toString().contains("203.0.113.10")) {
                            val intent = Intent(view.context, WebActivity::class.java)
                            intent.data = url
                            view.context.startActivity(intent)
                            return true
                        }
                        // goole とか3rdPartyはブラウザー
                        newContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
                        return true
                    }
                    else -> Intent(Intent.ACTION_VIEW, url).let {
                        // Other schemes are handed to an app only if one resolves the intent; the
                        // method then returns false either way.
                        if (it.resolveActivity(newContext.packageManager) != null) newContext.startActivity(it)
                    }
                }
                return false
            }
        }
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        // With the permission already held, the origin is allowed without being retained.
        // Otherwise, WebActivity keeps the callback and origin while the request with code 201 is
        // pending.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPSパーミッションが許可されている場合は位置情報取得を許可する
            callback.invoke(origin, true, false)
        } else {
            // GPSパーミッションが許可されていない場合はパーミッション許可を求める
            (mContext as WebActivity).setCallback(callback)
            (mContext as WebActivity).setOrigin(origin)
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext as Activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 201)
            } else {
                ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 201)
            }
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        (mContext as WebActivity).setmUploadMessage(filePathCallback)

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // パーミッションが許可されている
                (mContext as WebActivity).openFileExplorer()
                return true
            } else {
                // パーミッションが許可されていない
                if (ActivityCompat.shouldShowRequestPermissionRationale(mContext as Activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 202)
                    return true
                }
                ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 202)

            }
        }else {
            if (ContextCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.READ_MEDIA_IMAGES
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    mContext,
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                    ),
                    202
                )
            }else{
                (mContext as WebActivity).openFileExplorer()
                return true
            }
        }
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // The dialog cannot be dismissed, so the page's JsResult is always settled through the OK
        // button; returning true replaces WebView's own dialog.
        AlertDialog.Builder(view?.context).apply {
            setMessage(message)
            setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm()
            }
            setCancelable(false)
        }.show()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Because the dialog cannot be dismissed, the page's confirm() resolves only through OK
        // (confirm) or Cancel (cancel).
        AlertDialog.Builder(view?.context).apply {
            setMessage(message)
            setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm()
            }
            setNegativeButton(android.R.string.cancel) { _, _ ->
                result?.cancel()
            }
            setCancelable(false)
        }.show()
        return true
    }

}
