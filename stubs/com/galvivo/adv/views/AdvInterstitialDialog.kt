package com.galvivo.adv.views

import android.app.Activity
import android.util.Log

/** Stand-in for the ad service's interstitial, which is not rebuilt: there is never an ad to show. */
object AdvInterstitialDialog {
    @JvmStatic
    fun show(activity: Activity, position: Int) {
        Log.i("Adv", "no interstitial for position $position")
    }
}
