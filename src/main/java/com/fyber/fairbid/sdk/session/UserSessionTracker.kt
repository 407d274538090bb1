/*
 * Declares UserSessionTracker, a class with no members or parameters.
 */
package com.fyber.fairbid.sdk.session

class UserSessionTracker
