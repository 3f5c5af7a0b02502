/*
 * Runs HomeActivity's card1 when the ad fails or is closed, so both outcomes continue alike.
 */
package com.welsabex.worldcusinerecipes

import com.huawei.hms.ads.AdListener

class ShowResultCardOneListener(private val activity: HomeActivity) : AdListener() {
    override fun onAdFailed(errorCode: Int) {
        activity.card1()
    }

    override fun onAdClosed() {
        activity.card1()
    }
}
