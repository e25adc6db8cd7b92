/*
 * Singleton that holds the player state codes (1 to 4) and repeat-mode codes (0 and 1), and
 * forwards initialization and main-page display to XsdaSDK.
 */
package com.almeto.player

import android.app.Application
import com.xsda.sdk.XsdaSDK

object ViePlayerSdk {
    const val STATE_IDLE = 1
    const val STATE_BUFFER = 2
    const val STATE_READY = 3
    const val STATE_END = 4
    const val REPEAT_NONE = 0
    const val REPEAT_ALWAYS = 1

    fun init(application: Application) {
        XsdaSDK.initSDK(application)
    }

    fun mainShow() {
        XsdaSDK.mainPageShow()
    }
}
