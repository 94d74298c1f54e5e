/*
 * Strips header and navigation parts from the page in a WebView. After a one-second wait it runs
 * eight separate scripts on the main thread that hide elements by class or id, disable clicks on
 * the footer logo's container and remove the content's top margin.
 */
package jp.selvonex.ybc_app.ui.main

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 1秒待ってからメインスレッドでページの要素を非表示にする
suspend fun hideLocalHeaders(view: WebView) {
    delay(1000L)
    withContext(Dispatchers.Main) {
        // A class string with two names matches only elements that carry both classes.
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('main-header local-header');" +
                    "for(var i = 0; i < kesu.length; i++) { kesu[i].style.display = 'none'; }",
            null
        )
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('default-header-wrapper');" +
                    "for(var i = 0; i < kesu.length; i++) { kesu[i].style.display = 'none'; }",
            null
        )
        // From here on, only the first match is touched, unlike the two loops above; clicks are
        // blocked on the logo's parent instead of hiding the logo itself.
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('footer-logo')[0];" +
                    "kesu.parentNode.style.pointerEvents='none';",
            null
        )
        view.evaluateJavascript(
            "document.getElementById('tv-head-area').style.display = 'none';",
            null
        )
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('header')[0].style.display='none';",
            null
        )
        // cssText replaces the element's whole inline style, and !important lets this display rule
        // win over normal stylesheet rules.
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('hamburger spblock')[0].style.cssText='display:none !important;'",
            null
        )
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('hamburger pcblock')[0].style.cssText='display:none !important;'",
            null
        )
        // Setting the top margin to 0 pulls the content wrapper up to the top of the page.
        view.evaluateJavascript(
            "var kesu = document.getElementsByClassName('contentsWrapper')[0].style.marginTop = 0;",
            null
        )
    }
}
