/*
 * Hides every element with the class main-header in the WebView's page. It waits one second first,
 * then runs the script on the main thread, as WebView requires.
 */
package jp.selvonex.ybc_app.ui.main

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 1秒待ってからメインスレッドでページの要素を非表示にする
suspend fun hideMainHeader(view: WebView) {
    delay(1000L)
    withContext(Dispatchers.Main) {
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('main-header');" +
                    "for(var i = 0; i < kesu.length; i++) { kesu[i].style.display = 'none'; }",
            null
        )
    }
}
