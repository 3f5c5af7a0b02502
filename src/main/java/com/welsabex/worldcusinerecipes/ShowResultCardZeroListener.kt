/*
 * Runs HomeActivity's card0 when the ad fails or is closed, so both outcomes continue alike.
 */
package com.welsabex.worldcusinerecipes

import com.huawei.hms.ads.AdListener

class ShowResultCardZeroListener(private val activity: HomeActivity) : AdListener() {
    override fun onAdFailed(errorCode: Int) {
        activity.card0()
    }

    override fun onAdClosed() {
        activity.card0()
    }
}
