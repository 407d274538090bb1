package com.fyber.fairbid.plugin.adtransparency.utils

object Helpers {

    /**
     * We will sanitize the version so we can normalize it.
     * For doing so we use the following Regex: `\d+(?:(?:.\d+)+)?(?:-(alpha|beta|rc)(?:\d+)?)?`
     * which accepts for example: 0.0.1 or 1.0.0-beta or 1.0.0-alpha1.
     * The first match in the string is used
     *
     * @param version [String]
     * @return [String] returns the sanitized version or "other"
     */
    fun sanitizeVersion(version: String): String {
        // The first match wins, e.g. "v1.2.3 build" yields "1.2.3".
        val versions = """\d+(?:(?:.\d+)+)?(?:-(alpha|beta|rc)(?:\d+)?)?""".toRegex().find(version)

        return if (versions != null) {
            when (versions.groups.filterNotNull().size) {
                // With or without a pre-release tag (group 1), the whole match is returned.
                1, 2 -> versions.groups.first()?.value ?: "other"
                else -> "other"
            }
        } else {
            "other"
        }
    }
}
