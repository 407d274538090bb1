/*
 * Declares OnScreenAdTracker with no members, so an instance carries no state.
 */
package com.fyber.fairbid.common.lifecycle

class OnScreenAdTracker
