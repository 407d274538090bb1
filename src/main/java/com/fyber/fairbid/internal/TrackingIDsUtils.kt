/*
 * Declares TrackingIDsUtils with no members, so an instance carries no state.
 */
package com.fyber.fairbid.internal

class TrackingIDsUtils
