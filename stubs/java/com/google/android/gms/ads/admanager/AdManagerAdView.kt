// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt here): an empty view.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

class AdManagerAdView(context: Context) : View(context) {
    var adUnitId: String = ""

    fun setAdSizes(vararg sizes: AdSize) {}

    fun loadAd(request: AdRequest) {}
}
