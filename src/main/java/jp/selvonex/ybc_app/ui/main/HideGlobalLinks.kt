/*
 * Hides the page's global header and global footer links in a WebView. It waits one second first,
 * then runs the scripts on the main thread, where WebView calls must be made.
 */
package jp.selvonex.ybc_app.ui.main

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 1秒待ってからメインスレッドでページの要素を非表示にする
suspend fun hideGlobalLinks(view: WebView) {
    delay(1000L)
    withContext(Dispatchers.Main) {
        // Each script loops over every match, so it does nothing on a page without the class.
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('global-header__inner');" +
                    "for(var i = 0; i < kesu.length; i++) { kesu[i].style.display = 'none'; }",
            null
        )
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('global-footer-links');" +
                    "for(var i = 0; i < kesu.length; i++) { kesu[i].style.display = 'none'; }",
            null
        )
    }
}
