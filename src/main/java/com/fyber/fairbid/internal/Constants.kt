/*
 * Holds the AdType enum, whose only two values are REWARDED and INTERSTITIAL.
 */
package com.fyber.fairbid.internal

object Constants {
    enum class AdType {
        REWARDED, INTERSTITIAL
    }
}
