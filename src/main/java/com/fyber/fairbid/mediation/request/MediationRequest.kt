package com.fyber.fairbid.mediation.request

/**
 * A request for an ad; a copy does not carry the fill-replacer flag over.
 */
class MediationRequest() {
    var isFallbackFillReplacer = false
        private set

    @Suppress("UNUSED_PARAMETER")
    constructor(original: MediationRequest) : this()

    fun setFallbackFillReplacer() {
        isFallbackFillReplacer = true
    }
}
