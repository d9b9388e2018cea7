/*
 * Empty ad hooks for banner, interstitial and app-open calls; each body is empty, so calling one
 * has no effect.
 */
package com.lanveren.galaxyportallivewallpaper.ui

import android.app.Activity
import android.view.ViewGroup

object AdMobPlaceholders {
    fun prepareForFutureIntegration(activity: Activity) {
    }

    fun attachFutureBanner(container: ViewGroup) {
    }

    fun showFutureInterstitial(activity: Activity) {
    }

    fun prepareFutureAppOpenAd(activity: Activity) {
    }
}
