package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * A placement's request from [startTime] to [endTime].
 */
class WaterfallAuditResult(
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val mediationRequest: MediationRequest,
    private val startTime: Long,
    private val endTime: Long
)
