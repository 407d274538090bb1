/*
 * Declares ScreenUtils with no members, so an instance carries no state.
 */
package com.fyber.fairbid.internal.utils

class ScreenUtils
