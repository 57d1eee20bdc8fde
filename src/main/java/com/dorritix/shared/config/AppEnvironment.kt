package com.dorritix.shared.config

/**
 * Selectable deploy targets for this app (Production or Dev).
 */
enum class AppEnvironment {
    Production,
    Dev;

    /**
     * Tags like "dev" or "DEV" give Dev; null, empty or unknown tags give Production.
     */
    companion object {
        // Case-insensitive name match; unknown or null tags fall back to Production.
        fun fromTag(tag: String?): AppEnvironment =
            entries.firstOrNull { it.name.equals(tag, ignoreCase = true) } ?: Production
    }
}
