package com.fyber.fairbid.mediation

import com.fyber.fairbid.common.lifecycle.FetchResult

/**
 * A network's answer to a load of [instanceId].
 */
data class NetworkResult(val network: String, val instanceId: String, val fetchResult: FetchResult)
