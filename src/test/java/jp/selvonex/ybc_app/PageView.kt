package jp.selvonex.ybc_app

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView

/** A page as the clients see it: it is at url, and keeps every script that the app evaluates in it. */
class PageView(context: Context, url: String) : WebView(context) {
    val scripts = mutableListOf<String>()

    init {
        loadUrl(url)
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, resultCallback)
    }
}
