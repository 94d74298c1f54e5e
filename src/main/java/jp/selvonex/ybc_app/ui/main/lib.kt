/*
 * Provides shared helpers for the app's web views: classifying which activity a WebView lives in,
 * a table of region names, an OS description string, and a check that a URL belongs to the app's
 * own sites.
 */
package jp.selvonex.ybc_app.ui.main

import android.net.Uri
import android.os.Build
import android.webkit.WebView

class lib {

    enum class WebviewType {
        None,
        MainView,      // メインWebView
        FrontView,     // 前面WebView
        MypageView,    // マイページWebView
    }

    /**
     * 48 entries: index 0 means nationwide, followed by the 47 prefectures.
     */
    val pref = arrayOf(
        "全国",      "北海道",   "青森県",   "岩手県",     "宮城県",   "秋田県",
        "山形県",  "福島県",   "茨城県",   "栃木県",     "群馬県",   "埼玉県",
        "千葉県",  "東京都",   "神奈川県", "新潟県",     "富山県",   "石川県",
        "福井県",  "山梨県",   "長野県",   "岐阜県",     "静岡県",   "愛知県",
        "三重県",  "滋賀県",   "京都府",   "大阪府",     "兵庫県",   "奈良県",
        "和歌山県", "鳥取県",   "島根県",   "岡山県",     "広島県",   "山口県",
        "徳島県",  "香川県",   "愛媛県",   "高知県",     "福岡県",   "佐賀県",
        "長崎県",  "熊本県",   "大分県",   "宮崎県",     "鹿児島県", "沖縄県")

    companion object {
        // Matches activity class names inside the context's toString; it throws on a null WebView
        // and returns None for any other context.
        fun getWebViewType(webView: WebView?): WebviewType {
            val context = webView!!.context.toString()
            if (context.contains("MainActivity")) {
                return WebviewType.MainView
            } else if (context.contains("WebActivity")) {
                return WebviewType.FrontView
            } else if ( context.contains("MyPageActivity")) {
                return WebviewType.MypageView
            }
            return WebviewType.None
        }

        private val osVersion: String
            get() = Build.VERSION.RELEASE

        private val deviceModel: String
            get() {
                return "Android"

            }
        // Yields strings such as "Android(14)".
        val os: String
            get() = deviceModel + "(" + osVersion + ")"

        // The app's own sites: only their pages may read or set the saved profile.
        private val ownHosts = arrayOf("www.station-portal.example", "www.company-app.example", "www.app-host.example", "www.ybc-app.jp")

        fun isOwnPage(url: String?): Boolean = Uri.parse(url.toString()).let { it.scheme == "https" && it.host in ownHosts }
    }
}
