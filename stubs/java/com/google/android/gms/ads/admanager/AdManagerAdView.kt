// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt here): an empty view group, which takes no room while it holds no ad.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""

    fun setAdSizes(vararg sizes: AdSize) {}

    fun loadAd(request: AdRequest) {}
}
