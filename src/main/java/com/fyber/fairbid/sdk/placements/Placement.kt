/*
 * Names a placement by numeric id and name, with its ad type.
 */
package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.internal.Constants

class Placement(val id: Int, val name: String, val adType: Constants.AdType)
