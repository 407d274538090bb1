/*
 * Declares PrivacyStore with no members, so an instance carries no state.
 */
package com.fyber.fairbid

class PrivacyStore
